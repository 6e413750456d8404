/*
 * Lists the stored message templates and lets the user add, edit or delete them through
 * MessageDialog in template-edit mode. selectedTemplate decides whether a saved message renames an
 * existing template or adds a new one. Deleting shows a snackbar whose undo adds the old text back
 * as a new template. Every change saves the store and refreshes the adapter, which shows the
 * store's template list.
 */
package fi.quabevo.smswizard.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.adapter.TemplateListAdapter;
import fi.quabevo.smswizard.dialogs.HelpDialog;
import fi.quabevo.smswizard.dialogs.MessageDialog;
import fi.quabevo.smswizard.sms.NamedItem;
import fi.quabevo.smswizard.sms.TemplateStore;

import java.util.List;

public class TemplateActivityFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        MessageDialog.MessageDialogListener {

    private TemplateStore templateStore;
    private TemplateListAdapter templateAdapter;
    private List<NamedItem> templates;
    private View addTemplateButton;
    /**
     * null means the next saved message is added as a new template. A value means that template is
     * renamed.
     */
    private NamedItem selectedTemplate;

    public TemplateActivityFragment() {
    }


    /**
     * Opens MessageDialog in template-edit mode with the given text and this fragment as its
     * callback.
     */
    private void showTemplateEditor(String template) {
        MessageDialog editDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("message", template);
        args.putBoolean("templateEdit", true);
        editDialog.setArguments(args);
        editDialog.setCallback(this);
        editDialog.show(getFragmentManager(), "templateEdit");
    }

    private void showTemplateDeletedSnackbar(final String oldTemplate) {
        // The snackbar stays up for 7000 ms. Undo passes the deleted text to restoreTemplate.
        Snackbar snackbar = Snackbar.make(getView(), R.string.template_deleted, 7000);

        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreTemplate(oldTemplate);
            }
        });
        snackbar.show();

    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public void onMessageSaved(final String template) {
        restoreTemplate(template);
    }

    @Override
    public void onTemplateDeleted() {
        // Removes and saves first, then sets selectedTemplate to null. That way a later undo goes
        // through restoreTemplate's add branch and restores the text as a new template.
        templateStore.remove(selectedTemplate);
        templateStore.save();
        showTemplateDeletedSnackbar(selectedTemplate.getName());
        selectedTemplate = null;
        templateAdapter.notifyDataSetChanged();

    }

    /**
     * Renames the selected template or adds a new one, then saves and refreshes the list. For
     * example, undoing the deletion of "On my way" runs with selectedTemplate null, so "On my way"
     * is added back.
     */
    public void restoreTemplate(String template) {
        AppLog.log("Returned with message: " + template);
        if (selectedTemplate != null) {
            selectedTemplate.setName(template);
        } else {
            templateStore.add(template);
        }
        templateStore.save();
        templateAdapter.notifyDataSetChanged();
        templateStore.saveChanged();
    }


    @Override
    public void onClick(View view) {
        if (view == addTemplateButton) {
            // Clears the selection so that saving from the empty editor adds a template instead of
            // renaming the previously tapped one.
            selectedTemplate = null;
            showTemplateEditor("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_templates).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The store is loaded each time the view is created, and its template list is passed
        // straight to the adapter.
        templateStore = TemplateStore.getInstance(getActivity());
        templateStore.load();

        templates = templateStore.getTemplates();

        templateAdapter = new TemplateListAdapter(getActivity(), R.layout.listitem_template, templates);

        View rootView = inflater.inflate(R.layout.fragment_template, container, false);
        ListView lv = (ListView) rootView.findViewById(R.id.templatelist);
        lv.setAdapter(templateAdapter);
        lv.setOnItemClickListener(this);
        lv.setEmptyView(rootView.findViewById(R.id.empty_list));
        addTemplateButton = rootView.findViewById(R.id.add_template_button);
        addTemplateButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Remembers the tapped template, so saving the dialog renames it and deleting it removes
        // it.
        selectedTemplate = templateAdapter.getItem(position);
        showTemplateEditor(selectedTemplate.getName());

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_help:
                HelpDialog helpDialog = HelpDialog.newInstance(R.layout.help_templates);
                helpDialog.show(getFragmentManager(), "helpDialog");
                handled = true;
                break;
        }

        return handled;

    }
}
