/*
 * Message editor dialog that counts characters, enforces a 160-character limit for users without a
 * subscription and confirms before passing the text to the listener as "sent". newInstance sends
 * an analytics event and records in the arguments how the dialog was opened. onShow reads those
 * arguments to prefill text, nag about subscribing or open the template picker. onShow also
 * replaces the button click handlers so Send opens a confirmation instead of closing the editor. A
 * templateEdit argument switches the dialog to a Save/Delete editor for an existing template. The
 * subscription state is read once per dialog creation and decides the button set and the limit.
 */
package fi.quabevo.smswizard.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fi.quabevo.smswizard.AppLog;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.SmswizardApplication;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.sms.MessagePrefs;
import fi.quabevo.smswizard.sms.NamedItem;
import fi.quabevo.smswizard.sms.TemplateStore;

public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener, TextWatcher, View.OnClickListener {

    /**
     * Used only for the confirmation text and the warning shown above 100 recipients.
     */
    private int recipientCount;
    /**
     * The template picker, built once in onCreate and shown from onShow when the
     * displayTemplateSelector argument is set.
     */
    private AlertDialog templateDialog;
    private EditText messageEdit;
    private TextView infoText;
    private MessageDialogListener callback;
    private Tracker tracker;
    /**
     * Makes sure the over-limit subscribe prompt appears once per text set with setMessageText.
     */
    private boolean nagShown;
    private boolean subscribed;
    int defaultColor;
    int tooLongColor;

    /**
     * With no stored templates the picker is just a message with OK. Otherwise each template name
     * is a row, and choosing one replaces the editor text with that name.
     */
    private AlertDialog createTemplateDialog() {
        final TemplateStore store = TemplateStore.getInstance(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (store.getCount() == 0) {
            builder.setMessage(R.string.dialog_templatelistdialog_no_templates)
                    .setTitle(R.string.dialog_templatelistdialog_title)
                    .setPositiveButton(R.string.common_ok, null);
        }
        else {
            builder.setTitle(R.string.dialog_templatelistdialog_title);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.select_dialog_item);

            for (NamedItem t : store.getTemplates()) {
                arrayAdapter.add(t.getName());
            }

            builder.setNegativeButton(R.string.common_cancel, null);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    String strName = (String) alertDialog.getListView().getItemAtPosition(which);
                    AppLog.log("Selected " + strName);
                    setMessageText(strName);
                }
            });
        }

        return builder.create();
    }

    /**
     * The callback is held in a field, not in the arguments, so it is lost if the system
     * re-creates the fragment. For example, sendType equal to SendType.prevTextKey prefills the
     * last saved draft, and templateNotSubscribedKey makes onShow open the subscribe prompt.
     */
    public static MessageDialog newInstance(String sendType, int recipientCount,
            MessageDialogListener callback, Context context) {
        MessageDialog dlg = new MessageDialog();
        dlg.setRecipientCount(recipientCount);
        dlg.setCallback(callback);

        Bundle b = new Bundle();
        b.putInt("recipientCount", recipientCount);
        Context application = context.getApplicationContext();
        // The analytics event is sent only when the application object is a SmswizardApplication.
        if (application instanceof SmswizardApplication) {
            SmswizardApplication app = (SmswizardApplication) application;
            Tracker tracker = app.getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Message dialog")
                            .setAction("Opened")
                            .setLabel(sendType)
                            .build()
            );
        }

        if (SendType.templateKey.equals(sendType)) {
            b.putBoolean("displayTemplateSelector", true);
        }
        else if (SendType.prevTextKey.equals(sendType)) {
            b.putString("message", MessagePrefs.getPreviousText(context));
        }
        else if (SendType.templateNotSubscribedKey.equals(sendType)) {
            b.putBoolean("displayNag", true);
        }

        dlg.setArguments(b);
        return dlg;
    }

    /**
     * Must run after the dialog is shown, because the buttons it toggles exist only then. For
     * example, without a subscription 161 characters disable Send and switch the counter to the
     * too-long colour, while 0 characters disable Send but keep the default colour.
     */
    private void updateCounter() {
        int messageLength = messageEdit.getEditableText().length();
        final int unSubbedResId = R.string.dialog_smseditor_charcount;
        final int subbedResId = R.string.dialog_smseditor_charcount_subscribed;
        int resId = subscribed ? subbedResId : unSubbedResId;
        String charCount = getActivity().getResources().getString(resId, messageLength);
        infoText.setText(charCount);

        boolean showDefaultColor = true;
        if (messageLength <= 0) {
            disableButtons();
        }
        else {
            // without a subscription messages are limited to 160 characters
            if (messageLength > 160 && !subscribed) {
                showDefaultColor = false;
                disableButtons();
            }
            else {
                enableButtons();
            }
        }
        infoText.setBackgroundColor(showDefaultColor ? defaultColor : tooLongColor);
    }

    /**
     * The editor is dismissed before the callback, so the listener sees the dialog already
     * closing.
     */
    private void finishWithText(String message) {
        getDialog().dismiss();
        if (callback != null) {
            callback.onMessageSaved(message);
        }
    }

    /**
     * The message is captured when the confirmation opens, so later edits in the editor are not
     * what gets delivered.
     */
    private void showConfirmSend() {
        EditText et = (EditText) getDialog().findViewById(R.id.smseditor_edittext_message);
        final String message = et.getText().toString();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.confirmsenddialog, null);
        TextView messageTextView = (TextView) view.findViewById(R.id.confirmsenddialog_message_textview);
        TextView warningTextView = (TextView) view.findViewById(R.id.confirmsenddialog_warning_textview);
        TextView infoTextView = (TextView) view.findViewById(R.id.confirmsenddialog_info_textview);
        final String infoText = getActivity().getResources().getString(R.string.dialog_confirmsend_info, recipientCount);
        infoTextView.setText(infoText);
        messageTextView.setText(message);
        if (recipientCount > 100) {
            warningTextView.setVisibility(View.VISIBLE);
        }
        else {
            warningTextView.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_confirmsend_title)
                .setView(view)
                .setPositiveButton(R.string.common_send, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithText(message);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    private Button getPositiveButton() {
        return ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Returns null without a subscription, so the neutral Subscribe button is never disabled by
     * the length checks.
     */
    private Button getNeutralButton() {
        if (subscribed) {
            return ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
        }
        else {
            return null;
        }
    }

    private void disableButtons() {
        getPositiveButton().setEnabled(false);
        if (getNeutralButton() != null) {
            getNeutralButton().setEnabled(false);
        }
    }

    private void enableButtons() {
        getPositiveButton().setEnabled(true);
        if (getNeutralButton() != null) {
            getNeutralButton().setEnabled(true);
        }
    }

    /**
     * Stores the current text as the previous text for the prevText entry point. Empty text is not
     * stored, so an earlier draft is kept.
     */
    private void saveDraft() {
        if (messageEdit != null) {
            final String message = messageEdit.getText().toString();
            if (message != null && message.length() > 0) {
                MessagePrefs.savePreviousText(getActivity(), message);
            }
        }
        else {
            AppLog.log("EditText is still null");
        }
    }

    private void showSubscribeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subscribedialog_title)
                .setMessage(R.string.subscribe_text_long)
                .setPositiveButton(R.string.subscribe_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSubscribeConfirmed();
                    }
                })
                .setNegativeButton(R.string.subscribedialog_button_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tracked only when onActivityCreated has already set the tracker.
                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Subscribe dialog")
                                            .setAction("Clicked")
                                            .setLabel("Negative")
                                            .build()
                            );
                        }
                    }
                })
            .show();
    }

    private void showTemplateSelector() {
        templateDialog.show();
    }

    private void onSubscribeConfirmed() {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Subscribe dialog")
                            .setAction("Clicked")
                            .setLabel("Positive")
                            .setValue(24L)
                            .build()
            );
            AppLog.log("Event sent to tracker");
        }
        if (callback != null) {
            callback.onSubscribed();
        }
    }

    public void setRecipientCount(int count) { recipientCount = count; }

    public void setCallback(MessageDialogListener listener) { callback = listener; }

    /**
     * Moves the cursor to the end and allows the over-limit prompt again for the new text. Before
     * onCreateDialog has run the EditText is null and the text is only logged as dropped.
     */
    public void setMessageText(String text) {
        if (messageEdit != null) {
            messageEdit.setText("");
            messageEdit.setText(text);
            messageEdit.setSelection(messageEdit.getText().length());
            nagShown = false;
        }
        else {
            AppLog.log("Edittext is null, cannot set text");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the application is a SmswizardApplication. Every other use of the tracker checks
        // it for null, because it is unset before this point.
        tracker = ((SmswizardApplication) getActivity().getApplication()).getTracker();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.log("onAttach");
    }

    /**
     * Handles the builder-level button callbacks. Negative closes the editor.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (AlertDialog.BUTTON_POSITIVE == which) {
            AppLog.log("Positive click");
            showConfirmSend();
        }
        else if (AlertDialog.BUTTON_NEGATIVE == which){
            dismiss();
        }
    }

    /**
     * Replaces the default handlers of the shown dialog's buttons, so pressing Send or Save here
     * does not close the editor. With a subscription, the neutral button stores the text as a
     * template, then sorts and saves the store only if the text was new. The toast appears even
     * when the text was a duplicate.
     */
    @Override
    public void onClick(View v) {
        AppLog.log("onClick happened");
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (v == button) {
            showConfirmSend();
        }
        else if (v == dialog.getButton(AlertDialog.BUTTON_NEUTRAL) && subscribed) {
            TemplateStore templateStore = TemplateStore.getInstance(getActivity());
            boolean added = templateStore.add(messageEdit.getText().toString());
            if (added) {
                templateStore.sort();
                templateStore.save();
            }
            Toast.makeText(getActivity(), R.string.toast_template_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recipientCount = getArguments().getInt("recipientCount", recipientCount);
        }

        // Colours for the counter background are resolved once, before any dialog is built.
        defaultColor = ContextCompat.getColor(getActivity(), R.color.message_length_bgcolor_default);
        tooLongColor = ContextCompat.getColor(getActivity(), R.color.message_length_bgcolor_too_long);
        templateDialog = createTemplateDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the cached value, so a subscription bought while this dialog is open changes
        // nothing until it is created again.
        subscribed = SubscriptionManager.isCachedSubscribed();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.smseditor, null);
        messageEdit = (EditText) view.findViewById(R.id.smseditor_edittext_message);
        infoText = (TextView) view.findViewById(R.id.smseditor_textview_info);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view);
        // Template-edit mode uses a custom title with a delete button, shown only when a non-empty
        // message was passed in. Save here uses the builder callback, so it reports the text and
        // closes the dialog without confirmation.
        if (getArguments() != null && getArguments().getBoolean("templateEdit")) {
            View titleView = getActivity().getLayoutInflater().inflate(R.layout.dialog_title_delete, null);
            TextView titleText = ((TextView) titleView.findViewById(R.id.dialog_with_delete_title));
            titleText.setText(R.string.dialog_smseditor_title);
            if (!TextUtils.isEmpty(getArguments().getString("message"))) {
                View btnDelete = titleView.findViewById(R.id.dialog_with_delete_button);
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onTemplateDeleted();
                        }
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    }
                });
            }
            builder.setCustomTitle(titleView);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onMessageSaved(messageEdit.getText().toString());
                    }
                }
            }).setNegativeButton(R.string.common_cancel, this);
        }
        else {
            // Send gets a null listener here because onShow attaches the real handler directly to
            // the button.
            builder.setTitle(R.string.dialog_smseditor_title)
                    .setPositiveButton(R.string.common_send, null)
                    .setNegativeButton(R.string.common_cancel, this);
            if (subscribed) {
                builder.setNeutralButton(R.string.save, null);
            }
            else {
                builder.setNeutralButton(R.string.subscribe_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSubscribeDialog();
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * Order matters: the prefill runs before the text watcher is attached, so loading the initial
     * text neither triggers the nag nor counts as an edit, and updateCounter then sets the initial
     * button state.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        boolean modifyingTemplate = false;
        if (tracker != null) {
            tracker.setScreenName("MessageDialog");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        AppLog.log("onShow");
        Bundle bundle = getArguments();
        if (bundle != null) {
            setMessageText(bundle.getString("message", ""));
            if (bundle.getBoolean("displayNag", false)) {
                showSubscribeDialog();
            }
            if (bundle.getBoolean("displayTemplateSelector", false)) {
                showTemplateSelector();
            }
            if (bundle.getBoolean("templateEdit", false)) {
                modifyingTemplate = true;
            }
        }
        updateCounter();
        AppLog.log("Setting click listener to positive button");
        // Outside template-edit mode the positive button is taken over by this fragment's View
        // handler to show the send confirmation.
        if (!modifyingTemplate) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        }
        if (subscribed) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(this);
        }
        messageEdit.addTextChangedListener(this);
    }

    @Override
    public void onStop() {
        AppLog.log("Onstop, saving currentText");
        saveDraft();
        super.onStop();
    }

    /**
     * The previous length is rebuilt from the change size. For example, pasting 5 characters into
     * 158 gives length 163 and prevLen 158, which crosses 160 and shows the prompt once. A prevLen
     * of 0 never prompts, so pasting long text into an empty editor does not nag.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateCounter();
        if (!subscribed && !nagShown && s != null) {
            int length = s.length();
            int lenDiff = count - before;
            int prevLen = length - lenDiff;
            // nag once when the text grows past the 160 character limit
            if (prevLen > 0) {
                if (prevLen <= 160) {
                    if (length > 160) {
                        showSubscribeDialog();
                        nagShown = true;
                    }
                }
            }
        }
    }

    public interface MessageDialogListener {
        void onSubscribed();
        void onMessageSaved(String message);
        void onTemplateDeleted();
    }
}
