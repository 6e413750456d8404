/*
 * Lets the user pick phone numbers from the device contacts and hand them to a listener. onStart
 * checks the READ_CONTACTS permission and either loads contacts at once or requests the
 * permission, first showing a rationale dialog if the system asks for one. The result comes back
 * in onRequestPermissionsResult. Loaded numbers are de-duplicated, sorted by name and shown
 * through an adapter that wraps the same contacts list. Taps toggle each entry's flag, and the
 * flags are the only selection state: they are counted for the label and collected when Import is
 * pressed.
 */
package fi.quabevo.smswizard.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.adapter.ImportAdapter;
import fi.quabevo.smswizard.sms.FlaggedItem;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactImportDialog extends DialogFragment implements DialogInterface.OnClickListener,
        TextWatcher, ListView.OnItemClickListener {

    /**
     * The same list instance is given to the adapter in onCreate, so clearing and filling it and
     * then calling refresh updates the list view.
     */
    private List<PhoneNumberEntry> contacts;
    private ImportAdapter contactAdapter;
    private TextView selectionText;
    private ContactImportListener listener;
    private PhoneNumberEntry.NameComparator comparator;

    public void setListener(ContactImportListener listener) {
        this.listener = listener;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only the positive Import button is wired to this listener. Cancel has no listener, so the
     * selection is delivered only on Import.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onContactsSelected(getSelectedContacts());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = new ArrayList<>();
        comparator = new PhoneNumberEntry.NameComparator();
        contactAdapter = new ImportAdapter(getActivity(), R.layout.listitem_import, contacts);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The search box, list and selection label all come from this one inflated view.
        // selectionText must be set here before updateSelectionText runs from onStart.
        View view = inflater.inflate(R.layout.contactimportdialog, null);
        ListView lv = (ListView) view.findViewById(R.id.contactimportdialog_listview);
        lv.setAdapter(contactAdapter);
        lv.setOnItemClickListener(this);
        lv.setFastScrollEnabled(true);
        // Shows the empty view whenever no contacts are loaded or the filter matches nothing.
        lv.setEmptyView(view.findViewById(R.id.contactimportdialog_empty_view));
        selectionText = (TextView) view.findViewById(R.id.contactimportdialog_textview_selection_amount);
        EditText searchText = (EditText) view.findViewById(R.id.contactimportdialog_search_text);
        searchText.addTextChangedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.dialog_contactsimport_title)
                .setPositiveButton(R.string.common_import, this)
                .setNegativeButton(R.string.common_cancel, null);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The entry is looked up through the adapter rather than the contacts list, because the
        // position refers to the rows currently shown.
        PhoneNumberEntry item = contactAdapter.getEntry(position);
        if (item != null) {
            item.toggleFlag();
            contactAdapter.refresh();
            updateSelectionText();
        }
    }

    /**
     * Request code 1 matches the code passed by requestContactsPermission. Any other code is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.log("Permissionresult, requestCode: " + requestCode);
        switch (requestCode) {
        // request code used for the contacts permission request
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
                updateSelectionText();
            }
            else {
                AppLog.log("Permission denied");
                // Without the permission there is nothing to list, so the whole import dialog is
                // closed.
                getDialog().dismiss();
            }
            break;
        }

    }

    /**
     * Runs on every start, so returning to the dialog reloads the contacts and clears earlier
     * selections, since loadContacts builds fresh entries.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED)
            {
            loadContacts();
            updateSelectionText();
        }
        else {
            requestContactsPermissionWithRationale();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke re-filters the adapter with the full current search text.
        contactAdapter.getFilter().filter(s);
    }

    /**
     * Contacts with several numbers produce one row per number. A number is skipped when its
     * stripped, reversed form has already been seen. For example, "040-123 4567" and "0401234567"
     * strip to the same key, so only the first row read is kept.
     */
    private void loadContacts() {
        // The filter reads the list on its own thread, so it is reloaded under the list's lock.
        synchronized (contacts) {
            contacts.clear();
            Cursor cursor = queryContacts();
            if (cursor != null) {

                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                Set<String> numbers = new HashSet<>();
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameIndex);
                    String number = cursor.getString(numberIndex);

                    String cleaned = PhoneNumberUtils.getStrippedReversed(number);
                    if (numbers.add(cleaned)) {
                        PhoneNumberEntry entry = new PhoneNumberEntry(number, name);
                        contacts.add(entry);
                    }
                }

                // Sorting happens after de-duplication, so which duplicate survives depends on cursor
                // order, not on the name.
                Collections.sort(contacts, comparator);

                contactAdapter.refresh();
                // The cursor is closed only after every row has been read into entries.
                cursor.close();
            }
        }
    }

    private Cursor queryContacts() {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // No selection or sort order is passed, so every phone row on the device is returned. The
        // result may be null, which loadContacts handles by leaving the list empty.
        return getActivity().getContentResolver().query(uri, projection, null, null, null);
    }

    private int countSelected() {
        int count = 0;
        for (FlaggedItem item : contacts) {
            count = item.isFlagged() ? count + 1 : count;
        }
        return count;
    }

    /**
     * Import is enabled only while at least one entry is flagged. The dialog may not exist yet, so
     * the button update is skipped when getDialog returns null.
     */
    private void updateSelectionText() {
        int selected = countSelected();
        boolean enabled = selected > 0;
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setEnabled(enabled);
        }
        String text = getActivity().getResources().getString(R.string.dialog_contactsimport_selection_amount, selected);
        selectionText.setText(text);
    }

    /**
     * With no rationale needed the permission is requested directly. Otherwise Cancel in the
     * rationale dialog closes the import dialog instead of requesting.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestContactsPermissionWithRationale() {
        if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_request_permission_title)
                    .setMessage(R.string.dialog_request_contacts_permission_message)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestContactsPermission();
                        }
                    })
            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                }
            })
            .show();
        }
        else {
            requestContactsPermission();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestContactsPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
    }

    /**
     * Returns the flagged entries in their current sorted order. An empty list is possible only if
     * Import is pressed with nothing selected.
     */
    private List<PhoneNumberEntry> getSelectedContacts() {
        List<PhoneNumberEntry> selectedContacts = new ArrayList<>();
        for (PhoneNumberEntry e : contacts) {
            if (e.isFlagged()) {
                selectedContacts.add(e);
            }
        }
        return selectedContacts;
    }

    public interface ContactImportListener {
        public void onContactsSelected(List<PhoneNumberEntry> contacts);
    }
}
