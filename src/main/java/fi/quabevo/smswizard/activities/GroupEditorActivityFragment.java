/*
 * Edits one named group of phone-number entries. onCreateView loads the group named in the host
 * activity's intent, binds it to a list through ContactAdapter and wires two popup menus: one to
 * add contacts by hand or by import, one to pick how to compose a message. Most changes (add,
 * edit, delete, undo, import) go through the group object and are followed by refreshSendButton,
 * which restyles the send button and asks Android for a backup. A billing connection is bound in
 * onResume and unbound in onPause; its callbacks keep the subscription service and rebuild the
 * options menu, whose templates item follows the cached subscription state. A saved message is
 * handed to SmsBatchService and the sender screen is opened.
 */
package fi.quabevo.smswizard.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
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
import android.widget.PopupMenu;
import android.widget.TextView;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.adapter.ContactAdapter;
import fi.quabevo.smswizard.dialogs.ContactImportDialog;
import fi.quabevo.smswizard.dialogs.HelpDialog;
import fi.quabevo.smswizard.dialogs.MessageDialog;
import fi.quabevo.smswizard.dialogs.SendType;
import fi.quabevo.smswizard.billing.BillingServiceConnection;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.service.SmsBatchService;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;
import fi.quabevo.smswizard.sms.PhoneNumberGroup;

import java.util.List;

/**
 * Implements the listeners for its own views, both popup menus, the import and message dialogs and
 * the billing connection, so all those callbacks land in this one object.
 */
public class GroupEditorActivityFragment extends Fragment implements View.OnClickListener, ListView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener, ContactImportDialog.ContactImportListener, MessageDialog.MessageDialogListener,
        BillingServiceConnection.ConnectionListener {

    /**
     * Loaded in onCreateView from the name in the activity's intent; every edit on this screen
     * goes through it, and its size drives the send button.
     */
    private PhoneNumberGroup group;
    /**
     * Built over the group's entries and set as the group's listener, yet notifyDataSetChanged is
     * still called explicitly after direct saves and undo.
     */
    private ContactAdapter contactAdapter;
    private ImageView addContactButton;
    private ImageView sendMessageButton;
    private PopupMenu addContactMenu;
    private PopupMenu sendMenu;
    /**
     * Contacts from the import dialog still waiting to be saved; set to null once the last one is
     * taken.
     */
    private List<PhoneNumberEntry> pendingContacts;
    /**
     * Created in onCreate with this fragment as its listener, bound in onResume and unbound in
     * onPause.
     */
    private BillingServiceConnection billingHelper;
    /**
     * Null until onConnected runs; onSubscribed does nothing while it is null.
     */
    private SubscriptionManager subscriptionService;

    /**
     * Serves both adding (entry null) and editing (entry set): the title, the prefilled fields and
     * the delete button depend on it, and OK passes the original entry to saveContact so an edit
     * replaces it instead of adding a copy.
     */
    private void showEntryDialog(PhoneNumberEntry entry) {
        // Inflated with no parent because the dialog supplies the window; the custom title layout
        // carries the delete button shown only when editing.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.addphonenumberdialog, null);
        View titleLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_title_delete, null);
        TextView titleView = (TextView)titleLayout.findViewById(R.id.dialog_with_delete_title);
        if (entry == null) {
            titleView.setText(R.string.dialog_addphonenumber_title);
        } else {
            titleView.setText(R.string.dialog_editphonenumber_title);
        }
        final EditText nameText = (EditText) dialogView.findViewById(R.id.addphonenumberdialog_edittext_name);
        final EditText phoneText = (EditText) dialogView.findViewById(R.id.addphonenumberdialog_edittext_phonenumber);
        if (entry != null) {
            nameText.setText(entry.getName());
            phoneText.setText(entry.getNumber());
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(titleLayout)
                .setView(dialogView)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameText.getText().toString();
                        String number = phoneText.getText().toString();
                        saveContact(entry, name, number);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .create();

        // Deleting removes the entry straight away and offers undo through the snackbar; the group
        // notifies the list, which is its listener.
        if (entry != null) {
            View deleteButton = titleLayout.findViewById(R.id.dialog_with_delete_button);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    group.removeEntry(entry);
                    showDeletedSnackbar(entry);
                    refreshSendButton();
                    dialog.dismiss();
                }
            });
        }


        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // AlertDialog buttons exist only after show(), so before that the watcher does
                // nothing; OK is enabled only while both fields hold at least one character.
                if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    if (nameText != null && nameText.getText().length() > 0 && phoneText != null && phoneText.length() > 0) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            }
        };

        nameText.addTextChangedListener(textWatcher);
        phoneText.addTextChangedListener(textWatcher);
        // Keeps the soft keyboard open while the dialog is up, since both fields need typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        //We have to call afterTextChanged once so that the app enables the ok button correctly if the
        //entry is for example edited contact. If the button is never enabled... Well, then it's just editing for nothing.
        //Though if it is for example a new contact, the save button has to be only enabled at first
        //when the phone number field has actually been entered.
        textWatcher.afterTextChanged(null);
    }

    /**
     * Saves one entry and is also used for each imported contact; an empty name or number is
     * dropped without any message. If another entry already has the number, the user is asked
     * whether to replace it. Example: with an entry for 123 in the group, adding a new contact
     * with 123 prompts, while editing that same entry and keeping 123 matches the entry itself and
     * saves directly.
     */
    private void saveContact(PhoneNumberEntry editedEntry, String name, String number) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number))
            return;

        PhoneNumberEntry entryWithSameNumber = group.findByNumber(number);
        if (entryWithSameNumber != null && !entryWithSameNumber.equals(editedEntry)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.replacepromptdialog, null);
            TextView oldInfo = (TextView) v.findViewById(R.id.replacepromptdialog_old_info);
            TextView newInfo = (TextView) v.findViewById(R.id.replacepromptdialog_new_info);
            // Both lines use the same "name: number" form so the kept and the new values can be
            // compared side by side.
            String oldText = entryWithSameNumber.getName() + ": " + entryWithSameNumber.getNumber();
            String newText = name + ": " + number;
            oldInfo.setText(oldText);
            newInfo.setText(newText);
            // The prompt does not block: this method returns at once. On replace the group notifies
            // the adapter; the send button needs no refresh, as the group keeps an entry.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_replacecontact_title)
                    .setView(v)
                    .setPositiveButton(R.string.common_replace, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An edited entry is replaced too, so no copy stays under its old number.
                            if (editedEntry != null)
                                group.removeEntry(editedEntry);
                            group.replaceEntry(entryWithSameNumber, name, number);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
            AppLog.log("There already exists a contact with this number");
        } else {
            // No clash: an edit replaces the existing entry with the new name and number, an add
            // creates a fresh entry.
            if (editedEntry != null) {
                group.replaceEntry(editedEntry, name, number);
            } else {
                PhoneNumberEntry newEntry = new PhoneNumberEntry(number, name);
                group.addEntry(newEntry);
            }
            contactAdapter.notifyDataSetChanged();
            refreshSendButton();
        }
    }

    /**
     * Shows the snackbar for 7000 ms after a delete; its undo adds the same entry object back and
     * refreshes the list and send button, and once it times out the removal stands.
     */
    private void showDeletedSnackbar(PhoneNumberEntry deletedEntry) {
        Snackbar.make(getView(), R.string.contact_deleted, 7000)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        group.addEntry(deletedEntry);
                        contactAdapter.notifyDataSetChanged();
                        refreshSendButton();
                    }
                })
                .show();
    }

    /**
     * The message dialog gets the send-type key and the group size, and reports back through
     * onMessageSaved, with this fragment as the listener.
     */
    private void showMessageDialog(String sendType) {
        MessageDialog.newInstance(sendType, group.size(), this, getActivity()).show(getFragmentManager(), "messageDialog");
    }

    /**
     * Imports are queued in pendingContacts and drained at once; the send button is refreshed
     * afterwards since the group may have gained entries.
     */
    private void loadContacts(List<PhoneNumberEntry> phoneNumbers) {
        pendingContacts = phoneNumbers;
        processPendingContacts();
        refreshSendButton();
    }

    /**
     * Asks first because deleteGroup removes the group's file and closes the screen with no undo.
     */
    private void confirmDeleteGroup() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_deleteprompt_title)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Deletes the stored group, then finishes the host activity so the user leaves the editor of a
     * group that no longer exists.
     */
    private void deleteGroup() {
        group.deleteFile();
        getActivity().finish();
    }

    /**
     * An empty group gets a color filter on the send icon and a non-empty one has it removed. It
     * also tells BackupManager that data changed so a backup pass is scheduled; the getActivity
     * check skips that while the fragment is detached.
     */
    private void refreshSendButton() {
        if (group.size() == 0) {
            sendMessageButton.setColorFilter(Color.parseColor("#BBFFFFFF"));
        } else {
            // To disable colorfilter, Filter must be set to null
            sendMessageButton.setColorFilter(null);
        }
        if (getActivity() != null) {
            BackupManager bm = new BackupManager(getActivity());
            bm.dataChanged();
        }
    }

    /**
     * The import dialog reports the chosen contacts through onContactsSelected on this fragment.
     */
    private void showImportDialog() {
        ContactImportDialog dialog = new ContactImportDialog();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "importDialog");
    }

    private void showAddContactMenu() {
        addContactMenu.show();
    }

    private void showSendMenu() {
        sendMenu.show();
    }

    /**
     * Consumes the imported list itself, taking the first item each round and clearing the field
     * when the last is taken, then saves it like a new manual entry. A duplicate opens its own
     * replace prompt without pausing the loop, and entries with an empty name or number are
     * dropped by saveContact. Example: three imports where the second matches an existing number
     * give two direct adds and one prompt.
     */
    private void processPendingContacts() {
        while (pendingContacts != null && pendingContacts.size() > 0) {
            PhoneNumberEntry contact = pendingContacts.remove(0);
            if (pendingContacts.size() == 0) {
                pendingContacts = null;
            }
            saveContact(null, contact.getName(), contact.getNumber());
        }
    }

    /**
     * Starts the purchase flow: the buy intent from the subscription service is launched through
     * the activity with request code 8610, so the result goes to the activity, not to this
     * fragment. Errors from the billing call or the intent sender are only printed.
     */
    @Override
    public void onSubscribed() {
        if (subscriptionService != null) {
            try {
                PendingIntent pendingIntent = subscriptionService.getBuyIntent();
                if (pendingIntent != null)
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                            8610,
                            new Intent(),
                            0,0,0);
            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the service for later purchases, queries the subscription without using the result
     * here, then rebuilds the options menu so the templates item follows the cached state; the
     * getActivity check covers a connection that completes after detaching.
     */
    @Override
    public void onConnected(SubscriptionManager service) {
        this.subscriptionService = service;
        this.subscriptionService.hasActiveSubscription();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Only the message text and the group name go to the batch service; the sender screen is
     * opened afterwards.
     */
    @Override
    public void onMessageSaved(String message) {
        AppLog.log("Would now send message " + message + " to group " + group.getName());
        SmsBatchService.startJob(getActivity(), message, group.getName());
        Intent intent = new Intent(getActivity(), SmsSenderActivity.class);
        startActivity(intent);
    }

    @Override
    public void onContactsSelected(List<PhoneNumberEntry> phoneNumbers) {
        loadContacts(phoneNumbers);
    }

    public void onImportDismissed() {
    }

    @Override
    public void onTemplateDeleted() {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Shared click handler for both buttons, told apart by reference; sending from an empty group
     * shows an explanatory dialog instead of the send menu.
     */
    @Override
    public void onClick(View v) {
        if (v == addContactButton) {
            showAddContactMenu();
        } else if (v == sendMessageButton) {
            if (group.size() > 0) {
                showSendMenu();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_emptygroup_title)
                        .setMessage(R.string.dialog_emptygroup_info)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
            }
        }
    }

    /**
     * setHasOptionsMenu is required for the menu callbacks below to run; the billing connection is
     * created here but bound only in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        billingHelper = new BillingServiceConnection(this, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_group_editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each new view reloads the group through load() by the name in the activity's intent, and the
     * adapter becomes the group's listener before the list is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_editor, container, false);

        String groupName = getActivity().getIntent().getStringExtra("key_png_name");
        group = new PhoneNumberGroup(groupName);
        group.load();
        contactAdapter = new ContactAdapter(getActivity(), R.layout.listitem_phonenumber, group.getEntries());
        group.setListener(contactAdapter);
        ListView view = (ListView) rootView.findViewById(R.id.contact_list);

        view.setOnItemClickListener(this);
        view.setAdapter(contactAdapter);
        // The empty view replaces the list while the adapter has no items.
        view.setEmptyView(rootView.findViewById(R.id.empty_list));

        addContactButton = (ImageView) rootView.findViewById(R.id.add_contact_button);
        addContactButton.setOnClickListener(this);
        sendMessageButton = (ImageView) rootView.findViewById(R.id.send_message_to_group_button);
        sendMessageButton.setOnClickListener(this);

        // Both popups anchor to their buttons and share this fragment as item listener;
        // onMenuItemClick tells them apart by item id.
        addContactMenu = new PopupMenu(getActivity(), addContactButton);
        addContactMenu.setOnMenuItemClickListener(this);
        addContactMenu.getMenuInflater().inflate(R.menu.menu_addcontacttype, addContactMenu.getMenu());

        sendMenu = new PopupMenu(getActivity(), sendMessageButton);
        sendMenu.setOnMenuItemClickListener(this);
        sendMenu.getMenuInflater().inflate(R.menu.menu_sendtype, sendMenu.getMenu());

        // Sets the send button's first look for the loaded group.
        refreshSendButton();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Item positions map directly to adapter entries; tapping one opens the edit dialog for
        // it.
        PhoneNumberEntry entry = contactAdapter.getItem(position);
        if (entry != null) {
            AppLog.log("Clicked " + entry.getName());
            showEntryDialog(entry);
        }

    }

    /**
     * Handles items from both popups; the template choice sends a different key to the message
     * dialog depending on the cached subscription flag.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addtype_manual:
                showEntryDialog(null);
                return true;
            case R.id.addtype_import:
                showImportDialog();
                return true;
            case R.id.sendtype_empty:
                showMessageDialog(SendType.newMessageKey);
                return true;
            case R.id.sendtype_latest:
                showMessageDialog(SendType.prevTextKey);
                return true;
            case R.id.sendtype_template:
                if (SubscriptionManager.isCachedSubscribed())
                    showMessageDialog(SendType.templateKey);
                else
                    showMessageDialog(SendType.templateNotSubscribedKey);
                return true;
            default:
                return false;
        }

    }

    /**
     * Delete asks for confirmation first, help opens the editor help layout, and templates opens
     * TemplateActivity, an item visible only when subscribed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log("Item selected " + item.getTitle());
        switch (item.getItemId()) {
            case R.id.action_delete_group:
                confirmDeleteGroup();
                return true;
            case R.id.action_help:
                HelpDialog.newInstance(R.layout.help_editor).show(getFragmentManager(), "helpDialog");
                return true;
            case R.id.action_templates:
                startActivity(new Intent(getActivity(), TemplateActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unbinds billing whenever the screen leaves the foreground, pairing with the bind in
     * onResume.
     */
    @Override
    public void onPause() {
        billingHelper.unbind(getActivity());
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Uses the cached subscription state instead of an active billing call.
        if (SubscriptionManager.isCachedSubscribed()) {
            menu.findItem(R.id.action_templates).setVisible(true);
        } else {
            menu.findItem(R.id.action_templates).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebinds billing and refreshes the list and send button whenever the screen comes back, for
     * example after returning from the sender or templates screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        billingHelper.bind(getActivity());
        contactAdapter.notifyDataSetChanged();
        refreshSendButton();
    }
}
