/*
 * Runs the sending paths end to end from app start: writing and confirming a message, a batch send
 * through the SMS shadow, following progress on the sender screen, resending failed recipients,
 * and the failure help dialog. sending() writes a "Club" group file before the app starts, sends
 * HI through the empty-message editor and its confirmation, starts the requested SmsBatchService
 * and returns the sender screen. Device.radioReports is given a result code and returns a send
 * with its destination and parts. later() advances the main looper clock so delayed work runs.
 * icons() tells idle, sending, sent and failed rows apart by their drawable resource.
 */
package fi.quabevo.smswizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.*;

import fi.quabevo.smswizard.activities.*;
import fi.quabevo.smswizard.diagnostics.ErrorLogWriter;
import fi.quabevo.smswizard.service.*;
import fi.quabevo.smswizard.sms.GroupStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.ShadowConstants;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7-11 of JOBS.md, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SendingJobsTest {
    /**
     * The text is 7 + 70 = 77 characters. The Cyrillic word forces 16-bit encoding, in which one
     * SMS holds 70 characters, so sendBatch expects 2 parts.
     */
    static final String HI = "Привет " + "Hi all ".repeat(10); // two parts in its alphabet
    /**
     * OK also serves as a radio result code, because SmsManager reports a successful send as
     * Activity.RESULT_OK.
     */
    static final int SEND = AlertDialog.BUTTON_POSITIVE, CANCEL = AlertDialog.BUTTON_NEGATIVE, OK = Activity.RESULT_OK;
    /**
     * Compared with getCreatedFromResId, so these must be the exact resources each row's image is
     * built from.
     */
    static final int IDLE = R.drawable.message_idle_icon_dark, SENDING = R.drawable.message_sending_icon_dark,
            SENT = R.drawable.message_sent_icon_dark, FAILED = R.drawable.message_failed_icon_dark;

    /** Picks from the send menu just shown. */
    static AlertDialog pick(Activity screen, int type) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(type));
        Device.idle();
        // The editor is found by its "messageDialog" fragment tag rather than as the latest
        // dialog. A prompt such as the subscribe dialog may open above it.
        return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("messageDialog")).getDialog();
    }

    static AlertDialog pickOnRow(MainActivity main, int type) {
        ((ListView) main.findViewById(R.id.grouplist)).getChildAt(0).findViewById(R.id.send_message_to_group_button).performClick();
        return pick(main, type);
    }

    static EditText textOf(AlertDialog editor) {
        return (EditText) editor.findViewById(R.id.smseditor_edittext_message);
    }

    static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idle();
        // Returns the newest alert dialog, so chained clicks act on the dialog that the previous
        // click opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** With a group "Club" kept from an earlier use: sends HI to it, follows the sending. */
    static SmsSenderActivity sending(String lines) throws Exception {
        // Files.write does not create missing parent folders, so the group folder is made first.
        new File(GroupStore.getRootDirectory()).mkdirs();
        Files.write(new File(GroupStore.getRootDirectory(), "Club").toPath(), lines.getBytes());
        MainActivity main = Device.start();
        AlertDialog editor = pickOnRow(main, R.id.sendtype_empty);
        textOf(editor).setText(HI);
        // The first SEND is on the editor and opens the confirmation. The second SEND confirms the
        // send.
        click(click(editor, SEND), SEND);
        Device.startRequestedService();
        return Device.follow(main, SmsSenderActivity.class).get();
    }

    static String sentTo(int radioResult) throws Exception {
        return Device.radioReports(radioResult).getDestinationAddress();
    }

    static void later(int ms) {
        // Moves the paused main looper's clock forward by ms, running every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int[] icons(SmsSenderActivity sender) {
        ListView list = (ListView) sender.findViewById(R.id.confirmsend_listview);
        int[] icons = new int[list.getCount()];
        for (int i = 0; i < icons.length; i++) {
            // Each row view is built afresh with a null convertView, so the icon reflects the
            // adapter's current state rather than a recycled view.
            icons[i] = shadowOf(((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.listitem_image)).getDrawable()).getCreatedFromResId();
        }
        return icons;
    }

    static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void writeAndConfirm() {
        MainActivity main = Device.start();
        AlertDialog editor = pickOnRow(main, R.id.sendtype_empty);
        assertEquals("", textOf(editor).getText().toString());
        textOf(editor).setText("Hello");
        click(editor, CANCEL);
        // Without a subscription the template send type opens a subscribe prompt above the editor.
        // Both are cancelled, and the text "Hello" is kept for the "latest" send type.
        editor = pickOnRow(main, R.id.sendtype_template);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.subscribedialog_title), shadowOf(prompt).getTitle().toString());
        click(prompt, CANCEL);
        click(editor, CANCEL);

        ListView list = (ListView) main.findViewById(R.id.grouplist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity groupEditor = Device.follow(main, GroupEditorActivity.class).get();
        groupEditor.findViewById(R.id.send_message_to_group_button).performClick();
        editor = pick(groupEditor, R.id.sendtype_latest);
        assertEquals("Hello", textOf(editor).getText().toString());
        AlertDialog confirm = click(editor, SEND);
        // "Example group" is the group named in the started intent, and it has three recipients.
        assertEquals("The message goes to 3 recipients.",
                ((TextView) confirm.findViewById(R.id.confirmsenddialog_info_textview)).getText().toString());
        assertEquals(View.GONE, confirm.findViewById(R.id.confirmsenddialog_warning_textview).getVisibility());
        click(confirm, SEND);
        Intent started = Device.requestedServiceStart();
        assertEquals("Hello", started.getStringExtra("message"));
        assertEquals("Example group", started.getStringExtra("key_png_name"));
        Device.follow(groupEditor, SmsSenderActivity.class);
    }

    @Test
    public void sendBatch() throws Exception {
        // "555-123" is sent as "555123" and "+358 555" as "+358555". "()-" has no digits and is
        // reported with error code 100, while Cid's generic failure is logged as error code 1.
        sending("555-123,Ann\n()-,Bad\n+358 555,Cid\n");
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Device.app()).getInt("sent_sms_amount", 0));
        var first = Device.radioReports(OK);
        assertEquals("555123", first.getDestinationAddress());
        assertEquals(2, first.getParts().size());
        later(500);
        assertEquals("+358555", sentTo(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        later(2000);
        // "key_failed_indices" lists zero-based rows: 1 is Bad and 2 is Cid, the two that failed.
        SharedPreferences status = Device.app().getSharedPreferences("bath_job_status", 0);
        assertEquals("Club", status.getString("key_png_name", null));
        assertEquals(HI, status.getString("message", null));
        assertEquals("1,2", status.getString("key_failed_indices", null));
        String report = new String(Files.readAllBytes(ErrorLogWriter.getLogFile().toPath()));
        assertTrue(report, report.contains(HI) && report.contains("Bad, ()-: FAILED, error code 100") && report.contains("Cid, +358555: FAILED, error code 1,"));
    }

    @Test
    public void followSending() throws Exception {
        SmsSenderActivity sender = sending("555-123,Ann\n555-456,Bob\n");
        // The first recipient is in flight and the second is waiting.
        assertArrayEquals(new int[] {SENDING, IDLE}, icons(sender));
        assertTrue(shows(sender, R.id.cancelbar_cancel_button));
        assertFalse(shows(sender, R.id.failedmessagesbox));
        // Cancel is pressed while Ann's send is pending. Ann's OK still marks her SENT, and Bob is
        // never tried, so his row stays IDLE.
        sender.findViewById(R.id.cancelbar_cancel_button).performClick();
        Device.radioReports(OK);
        later(500);
        assertArrayEquals(new int[] {SENT, IDLE}, icons(sender));
        assertFalse(shows(sender, R.id.cancelbar_cancel_button));
        assertTrue(shows(sender, R.id.failedmessagesbox));

        // A new sender screen reads the saved job status and shows Bob, who was never sent, as
        // FAILED.
        SmsSenderActivity again = Robolectric.buildActivity(SmsSenderActivity.class).setup().get();
        Device.idle();
        assertArrayEquals(new int[] {SENT, FAILED}, icons(again));
    }

    /** A radio that, as some devices do, refuses to send for an app without READ_PHONE_STATE. */
    static class PhoneStateRadio extends SmsRadioShadow {
        @Override
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            // A result of 0 is PackageManager.PERMISSION_GRANTED, so any other result refuses the
            // send.
            if (Device.app().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != 0) {
                throw new SecurityException("needs android.permission.READ_PHONE_STATE");
            }
            super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
        }
    }

    /** Robolectric keeps one radio shadow on SmsManager's default instance: swapped for one test. */
    static void radio(ShadowSmsManager radio) {
        // The shadow is stored on the default SmsManager instance, so replacing the field changes
        // which shadow answers its calls. resendUnsent restores the earlier one in its finally
        // block.
        ReflectionHelpers.setField(SmsManager.getDefault(), ShadowConstants.CLASS_HANDLER_DATA_FIELD_NAME, radio);
    }

    /** A bind after a start reaches the service it created; Robolectric hands the binder of bind time. */
    static void startAndConnect() {
        SmsBatchService service = Device.startRequestedService();
        Device.idle();
        // Only BatchServiceConnection instances are handed the new binder. Other bound
        // connections, such as billing, are left alone.
        for (ServiceConnection c : shadowOf(Device.app()).getBoundServiceConnections()) {
            if (c instanceof BatchServiceConnection) {
                c.onServiceConnected(new ComponentName(Device.app(), SmsBatchService.class), service.onBind(null));
            }
        }
    }

    @Test
    public void resendUnsent() throws Exception {
        ShadowSmsManager before = shadowOf(SmsManager.getDefault());
        radio(new PhoneStateRadio());
        try {
            // Without READ_PHONE_STATE the first send throws, so Ann fails and Bob stays IDLE.
            SmsSenderActivity sender = sending("555-123,Ann\n555-456,Bob\n");
            later(2000);
            assertArrayEquals(new int[] {FAILED, IDLE}, icons(sender));
            // The explanation dialog's OK then asks for the permission with request code 1234, as
            // the next assertion checks.
            click(ShadowAlertDialog.getLatestAlertDialog(), SEND); // the explanation's OK
            assertEquals(1234, shadowOf(sender).getLastRequestedPermission().requestCode);
            Device.grant(Manifest.permission.READ_PHONE_STATE);
            sender.onRequestPermissionsResult(1234, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
            // After the grant the job restarts and sends both recipients again. Ann succeeds, and
            // Bob fails with radio off.
            startAndConnect();
            assertEquals("555123", sentTo(OK));
            later(500);
            assertEquals("555456", sentTo(SmsManager.RESULT_ERROR_RADIO_OFF));
            later(2000);
            assertArrayEquals(new int[] {SENT, FAILED}, icons(sender));

            // The resend button retries only the failed row, so the only send that follows goes to
            // Bob's number.
            sender.findViewById(R.id.failedmessagebox_resend_button).performClick();
            startAndConnect();
            assertEquals("555456", sentTo(OK));
            later(500);
            assertArrayEquals(new int[] {SENT, SENT}, icons(sender));
            assertFalse(shows(sender, R.id.failedmessagesbox));
            // The assertion checks that no error log file exists after this run, in which every
            // recipient is finally sent.
            assertFalse(ErrorLogWriter.getLogFile().exists());
        } finally {
            radio(before);
        }
    }

    @Test
    public void failureHelp() throws Exception {
        // The "()-" row fails, which shows the failed-messages box and its info button.
        SmsSenderActivity sender = sending("555-123,Ann\n()-,Bad\n");
        Device.radioReports(OK);
        later(500);
        sender.findViewById(R.id.failedmessagebox_info_button).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        help.findViewById(R.id.failedinfodialog_button_view_more_info).performClick();
        Intent browser = shadowOf(sender).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        help.findViewById(R.id.failedinfodialog_button_email_log).performClick();
        // The mail intent is wrapped in another intent under EXTRA_INTENT. It must carry the error
        // log file as EXTRA_STREAM.
        Intent mail = shadowOf(sender).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(ErrorLogWriter.getLogFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
