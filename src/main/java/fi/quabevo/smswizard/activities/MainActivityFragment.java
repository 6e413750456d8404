/*
 * Shows the stored phone number groups, lets the user add a group through a name dialog, and opens
 * the group editor for a new or tapped group. When a group and message are chosen through
 * MessageDialog, it starts an SmsBatchService job for that group and opens SmsSenderActivity to
 * follow it. A billing connection is bound in onResume and unbound in onPause. When it connects,
 * the options menu is rebuilt so onPrepareOptionsMenu can show or hide the templates item from the
 * cached subscription state. The group store and adapter are created in onCreateView and are
 * reloaded on every resume.
 */
package fi.quabevo.smswizard.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.adapter.GroupListAdapter;
import fi.quabevo.smswizard.dialogs.HelpDialog;
import fi.quabevo.smswizard.dialogs.MessageDialog;
import fi.quabevo.smswizard.billing.BillingServiceConnection;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.service.SmsBatchService;
import fi.quabevo.smswizard.sms.GroupStore;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;

/**
 * Acts as the listener for its own views, the group list, the group adapter, the message dialog
 * and the billing connection, so most of its flow runs through the callbacks below.
 */
public class MainActivityFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, GroupListAdapter.GroupAdapterListener,
        MessageDialog.MessageDialogListener, BillingServiceConnection.ConnectionListener {

    private GroupListAdapter groupAdapter;
    private ListView groupListView;
    private ImageView addGroupButton;
    /**
     * Created in onCreateView and reloaded in onResume, so it is not usable before the view
     * exists.
     */
    private GroupStore groupStore;
    private BillingServiceConnection billingHelper;


    /**
     * Set by onSendTypeSelected and read by onMessageSaved, so a message can only be sent after a
     * group has been chosen.
     */
    private PhoneNumberGroup selectedGroup;

    /**
     * Stays null until the billing connection reports onConnected, so onSubscribed does nothing
     * before then.
     */
    private SubscriptionManager subscriptionService;

    public MainActivityFragment() {
    }


    /**
     * Only starts the editor when a group is given, and passes the group by name under
     * "key_png_name".
     */
    private void openGroupEditor(PhoneNumberGroup group) {
        Intent intent = new Intent(getActivity(), GroupEditorActivity.class);
        if (group != null) {
            intent.putExtra("key_png_name", group.getName());
            startActivity(intent);
        }
    }

    /**
     * The suggestion pre-fills the name field, which is how saveGroup re-shows a name that already
     * exists.
     */
    private void showAddGroupDialog(String suggestion) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.addphonenumbergroupdialog, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.addphonenumbergroupdialog_edittext);
        if (suggestion != null) {
            editText.setText(suggestion);
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(
                R.string.dialog_addphonenumbergroup_title).setView(dialogView).setPositiveButton(
                R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.log("Should now save the group");
                        String nameString = editText.getText().toString();
                        saveGroup(nameString);
                    }
                }).setNegativeButton(R.string.common_cancel, null).create();

        // Keeps the keyboard open as soon as the dialog appears, so the user can type the name
        // straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // getButton returns null until the dialog has been shown, so text changes made
                // before show() are skipped here.
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    // OK is enabled only while the field holds at least one character: typing "A"
                    // enables it, and deleting back to "" disables it again.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
                }
            }
        });
        dialog.show();

        // Must do this here, because Dialog will not have any button references
        // in the onCreate method
        if (TextUtils.isEmpty(suggestion)) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

    }

    /**
     * Creates the group in the store, flags a backup, and opens the editor on the new group. A
     * storage failure only shows an error dialog, while a duplicate name lets the user retry.
     */
    private void saveGroup(String nameString) {
        try {
            PhoneNumberGroup newGroup = groupStore.createGroup(nameString);
            if (getActivity() != null) {
                // Tells the Android backup service that app data has changed, so the new group is
                // included in the next backup. It is skipped when the fragment is no longer
                // attached.
                new BackupManager(getActivity()).dataChanged();
            }
            openGroupEditor(newGroup);
        } catch (GroupStore.GroupStorageException e) {
            e.printStackTrace();
            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_groupaddfailure_title).setMessage(
                    R.string.dialog_groupaddfailure_info).show();
        } catch (GroupStore.GroupExistsException e) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_groupalreadyexists_title).setMessage(
                    R.string.dialog_groupalreadyexists_info).setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reopens the name dialog pre-filled with the rejected name, so the
                            // user can edit it instead of retyping it.
                            showAddGroupDialog(nameString);
                        }
                    }).show();
        }
    }

    @Override
    public void onSubscribed() {
        if (subscriptionService != null) {
            try {
                // The buy intent comes from the connected subscription service and is launched
                // through the host activity. The result goes to that activity's onActivityResult
                // with request code 8610.
                PendingIntent purchaseIntent = subscriptionService.getBuyIntent();
                if (purchaseIntent != null) {
                    getActivity().startIntentSenderForResult(purchaseIntent.getIntentSender(),
                            8610, new Intent(), 0, 0, 0);
                }

            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSendTypeSelected(PhoneNumberGroup group, String userMessage) {
        // Stored because the dialog only returns the message text, and onMessageSaved needs the
        // group to send to.
        selectedGroup = group;
        MessageDialog.newInstance(userMessage, selectedGroup.size(),
                this,
                getActivity()).show(getFragmentManager(), "messageDialog");


    }

    @Override
    public void onTemplateDeleted() {

    }

    @Override
    public void onConnected(SubscriptionManager service) {
        subscriptionService = service;
        subscriptionService.hasActiveSubscription();
        AppLog.log("Subscription service connected");
        // The initial subscription state may have changed

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void onMessageSaved(String message) {
        AppLog.log("Would now send message " + message + " to group " + selectedGroup.getName());
        // Sends the job by group name, so the service works from the stored group rather than from
        // this object. The sender activity then follows the job's progress.
        SmsBatchService.startJob(getActivity(), message, selectedGroup.getName());
        startActivity(new Intent(getActivity(), SmsSenderActivity.class));
    }

    @Override
    public void onDisconnected() {
        AppLog.log("Subscription service disconnected");
    }

    @Override
    public void onClick(View view) {
        if (view == addGroupButton) {
            showAddGroupDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


        billingHelper = new BillingServiceConnection(this, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        groupStore = new GroupStore();

        // The adapter is registered as the store's listener, so changes in the store reach the
        // list.
        groupAdapter = new GroupListAdapter(getActivity(), R.layout.listitem, groupStore.getGroups(), this);
        groupStore.setListener(groupAdapter);
        groupListView = (ListView) rootView.findViewById(R.id.grouplist);
        groupListView.setOnItemClickListener(this);
        groupListView.setAdapter(groupAdapter);
        // The empty-list view is shown instead of the list whenever the adapter has no groups.
        groupListView.setEmptyView(rootView.findViewById(R.id.empty_list));
        addGroupButton = (ImageView) rootView.findViewById(R.id.add_group_button);
        addGroupButton.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openGroupEditor(groupAdapter.getItem(position));

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        AppLog.log("Item selected " + item.getTitle());
        switch (item.getItemId()) {
            case R.id.action_templates:
                startActivity(new Intent(getActivity(), TemplateActivity.class));
                break;
            case R.id.action_help:
                HelpDialog helpDialog = HelpDialog.newInstance(R.layout.help_groups);
                helpDialog.show(getFragmentManager(), "helpDialog");
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }


        return handled;
    }

    @Override
    public void onPause() {
        billingHelper.unbind(getActivity());
        super.onPause();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The templates action is visible only when the cached subscription flag is set, so it
        // appears after onConnected has rebuilt the menu.
        if (SubscriptionManager.isCachedSubscribed()) {
            menu.findItem(R.id.action_templates).setVisible(true);
        } else {
            menu.findItem(R.id.action_templates).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("onResume");
        billingHelper.bind(getActivity());
        groupStore.reload();
        groupAdapter.onStoreChanged();

    }


}
