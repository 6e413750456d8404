/*
 * Checks the template screens and the subscription gate from app start. startPaid clears
 * TemplateStore's static instance by reflection, so the next getInstance builds a new store, as
 * after a restart. It then grants the core permissions, binds a paid store and launches the main
 * screen. Dialogs are reached through Robolectric's latest-dialog and popup shadows, with
 * Device.idle after each action. The message editor is found by its "messageDialog" fragment tag,
 * because prompts may open above it.
 */
package fi.quabevo.smswizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;


import fi.quabevo.smswizard.activities.GroupEditorActivity;
import fi.quabevo.smswizard.activities.MainActivity;
import fi.quabevo.smswizard.activities.TemplateActivity;
import fi.quabevo.smswizard.billing.BillingServiceConnection;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.sms.NamedItem;
import fi.quabevo.smswizard.sms.TemplateStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TemplatesJobsTest {
    /** Drops the template store's singleton and starts the app for a subscriber. */
    private static MainActivity startPaid() throws Exception {
        Field instance = TemplateStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so both the receiver and the new value are null.
        instance.set(null, null);
        Device.grant(Device.CORE_PERMISSIONS);
        Device.bindBilling(new Device.PaidStore());
        return Device.launch().get();
    }

    private static boolean templatesShown(Activity a) {
        // Reads the visibility of the templates item in the options menu Robolectric recorded for
        // the screen.
        return shadowOf(a).getOptionsMenu().findItem(R.id.action_templates).isVisible();
    }

    private static View sendIcon(MainActivity main) {
        return ((ListView) main.findViewById(R.id.grouplist)).getChildAt(0).findViewById(R.id.send_message_to_group_button);
    }

    private static AlertDialog sendType(Activity a, int type) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(type));
        Device.idle();
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("messageDialog")).getDialog();
    }

    private static EditText text(AlertDialog editor) {
        return (EditText) editor.findViewById(R.id.smseditor_edittext_message);
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idle();
        // Returns the same dialog, so nested calls press several buttons on one dialog.
        return dialog;
    }

    /** Writes into the template editor just opened and saves. */
    private static AlertDialog save(String template) {
        Device.idle();
        // The newest alert dialog is the template editor opened by the add button or a row click
        // just before.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        text(editor).setText(template);
        return click(editor, AlertDialog.BUTTON_POSITIVE);
    }

    private static void delete(ListView list, int position) {
        list.performItemClick(null, position, 0);
        Device.idle();
        // A row click opens the item's dialog, and its delete view removes the item.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_with_delete_button).performClick();
        Device.idle();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((NamedItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void templatesScreen() throws Exception {
        MainActivity main = startPaid();
        shadowOf(main).clickMenuItem(R.id.action_templates);
        ActivityController<TemplateActivity> shown = Device.follow(main, TemplateActivity.class);
        TemplateActivity screen = shown.get();
        ListView list = (ListView) screen.findViewById(R.id.templatelist);
        View add = screen.findViewById(R.id.add_template_button);
        add.performClick();
        AlertDialog editor = save("Running late");
        assertEquals(View.GONE, editor.findViewById(R.id.dialog_with_delete_button).getVisibility());
        // Editing row 0 replaces "Running late" with "Back at six" instead of adding a second
        // item. The list then ends as ["Back at six", "Call me"].
        list.performItemClick(null, 0, 0);
        save("Back at six");
        add.performClick();
        save("Call me");
        assertEquals(List.of("Back at six", "Call me"), names(list));

        delete(list, 0);
        assertEquals(List.of("Call me"), names(list));
        // The snackbar's undo puts the deleted template back at the end of the list, not at its
        // old position.
        screen.findViewById(R.id.snackbar_action).performClick();
        assertEquals(List.of("Call me", "Back at six"), names(list));
        delete(list, 0);
        list.performItemClick(null, 0, 0);
        Device.idle();
        // The open template dialog must come back after the activity is recreated. Its delete view
        // then closes it.
        shown.recreate();
        Device.idle();
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        restored.findViewById(R.id.dialog_with_delete_button).performClick();
        assertFalse(restored.isShowing());

        // Calling startPaid again drops the singleton, so the store is rebuilt. The rebuilt store
        // must still hold only "Back at six".
        startPaid();
        List<NamedItem> kept = TemplateStore.getInstance(main).getTemplates();
        assertEquals(1, kept.size());
        assertEquals("Back at six", kept.get(0).getName());
    }

    @Test
    public void templatesWhileWriting() throws Exception {
        MainActivity main = startPaid();
        sendIcon(main).performClick();
        AlertDialog editor = sendType(main, R.id.sendtype_template);
        assertEquals(main.getString(R.string.dialog_templatelistdialog_no_templates),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The leading and trailing spaces are dropped on save, as the text read back at the end
        // shows.
        text(editor).setText(" Meet at six ");
        // The editor's neutral button is pressed twice, and the store must still hold one
        // template.
        click(click(editor, AlertDialog.BUTTON_NEUTRAL), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, TemplateStore.getInstance(main).getCount());
        assertEquals(main.getString(R.string.toast_template_saved), ShadowToast.getTextOfLatestToast());
        click(editor, AlertDialog.BUTTON_NEGATIVE);

        sendIcon(main).performClick();
        editor = sendType(main, R.id.sendtype_template);
        // Choosing the first template in the list fills the open editor with its text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Meet at six", text(editor).getText().toString());
    }

    @Test
    public void subscription() {
        MainActivity main = Device.start();
        assertTrue(shadowOf(Device.app()).getBoundServiceConnections().get(0) instanceof BillingServiceConnection);
        assertFalse(templatesShown(main));
        sendIcon(main).performClick();
        AlertDialog editor = sendType(main, R.id.sendtype_empty);
        // 160 characters are followed by one more. For an unpaid user, 161 characters leave the
        // send button disabled.
        text(editor).setText("a".repeat(160));
        text(editor).append("b");
        Device.idle();
        assertFalse(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The prompt's OK starts the purchase flow through an intent sender with request code
        // 8610.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(8610, shadowOf(main).getLastIntentSenderRequest().requestCode);

        ((ListView) main.findViewById(R.id.grouplist)).performItemClick(null, 0, 0);
        ActivityController<GroupEditorActivity> controller = Device.follow(main, GroupEditorActivity.class);
        GroupEditorActivity group = controller.get();
        assertFalse(templatesShown(group));
        View send = group.findViewById(R.id.send_message_to_group_button);
        send.performClick();
        click(sendType(group, R.id.sendtype_empty), AlertDialog.BUTTON_NEUTRAL);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(8610, shadowOf(group).getLastIntentSenderRequest().requestCode);
        assertFalse(SubscriptionManager.isCachedSubscribed());

        Device.bindBilling(new Device.PaidStore());
        // Pausing unbinds the billing connection, and resuming binds it again to the now-paid
        // store. After that the templates item is shown.
        controller.pause();
        assertEquals(1, shadowOf(Device.app()).getUnboundServiceConnections().size());
        controller.resume();
        Device.idle();
        assertTrue(templatesShown(group));
        send.performClick();
        editor = sendType(group, R.id.sendtype_empty);
        // For a subscriber the neutral button reads Save, and 161 characters no longer disable
        // sending.
        assertEquals(group.getString(R.string.save), editor.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        text(editor).setText("a".repeat(161));
        assertTrue(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
