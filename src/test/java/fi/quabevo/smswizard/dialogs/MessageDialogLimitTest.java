/*
 * Takes a new-message editor without a subscription across the 160-character limit. It checks the
 * send button's state, the counter text and colour, the subscribe prompt on the first overflow,
 * and the confirmation shown on send. ShadowAlertDialog.getLatestAlertDialog tells whether a new
 * alert dialog has opened.
 */
package fi.quabevo.smswizard.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.*;

import fi.quabevo.smswizard.*;
import fi.quabevo.smswizard.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogLimitTest {

    @Test
    public void counterAndLimitWithoutSubscription() {
        MainActivity main = Device.start();
        MessageDialog dialog = MessageDialog.newInstance(SendType.newMessageKey, 101, null, main);
        dialog.show(main.getFragmentManager(), "messageDialog");
        Device.idle();
        AlertDialog editor = (AlertDialog) dialog.getDialog();
        EditText text = (EditText) editor.findViewById(R.id.smseditor_edittext_message);
        TextView counter = (TextView) editor.findViewById(R.id.smseditor_textview_info);
        View send = editor.getButton(AlertDialog.BUTTON_POSITIVE);
        int normal = main.getColor(R.color.message_length_bgcolor_default);
        // An empty editor starts with sending disabled and the default counter colour.
        assertFalse(send.isEnabled());
        assertEquals(normal, ((ColorDrawable) counter.getBackground()).getColor());

        text.setText("a".repeat(160));
        assertTrue(send.isEnabled());
        // Exactly 160 characters is still within the limit, so no prompt opens and the editor
        // stays the latest dialog.
        assertSame(editor, ShadowAlertDialog.getLatestAlertDialog());
        text.append("b");
        assertEquals("161 / 160 characters", counter.getText().toString());
        assertFalse(send.isEnabled());
        assertEquals(main.getColor(R.color.message_length_bgcolor_too_long), ((ColorDrawable) counter.getBackground()).getColor());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.subscribedialog_title), shadowOf(prompt).getTitle().toString());
        prompt.dismiss();
        // Deleting ten characters brings 161 down to 151, under the limit, and appending ten
        // brings it back to 161; the same prompt staying latest shows it is not opened again on a
        // second overflow.
        text.getText().delete(0, 10);
        text.append("0123456789");
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        text.setText("Hi");
        assertTrue(send.isEnabled());
        assertEquals(normal, ((ColorDrawable) counter.getBackground()).getColor());
        // The confirmation dialog that Send opens is expected to show its warning line.
        send.performClick();
        Device.idle();
        View warning = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmsenddialog_warning_textview);
        assertEquals(View.VISIBLE, warning.getVisibility());
    }
}
