/*
 * Checks the contact import dialog and its ImportAdapter under Robolectric. Two tests start
 * MainActivity through the Device helpers and open the dialog with show. The third fills an
 * adapter directly and calls settle after each filter call, since Android list filtering delivers
 * its results asynchronously.
 */
package fi.quabevo.smswizard.dialogs;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static fi.quabevo.smswizard.GroupsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.quabevo.smswizard.Device;
import fi.quabevo.smswizard.R;
import fi.quabevo.smswizard.activities.MainActivity;
import fi.quabevo.smswizard.adapter.ImportAdapter;
import fi.quabevo.smswizard.sms.PhoneNumberEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactImportDialogTest {

    /**
     * Device.idle is needed because show only commits a fragment transaction that runs later, and
     * callers look up the dialog's views right away.
     */
    private static ContactImportDialog show(MainActivity main) {
        ContactImportDialog importDialog = new ContactImportDialog();
        importDialog.show(main.getFragmentManager(), "import");
        Device.idle();
        return importDialog;
    }

    @Test
    public void listsEachNumberOnceAndKeepsTheFilterOverARestart() {
        // Cy's "1-1 2" differs from Bo's "112" only by separators; the expected "[Al, Bo]" leaves
        // Cy out and lists the names alphabetically.
        Phones.register("Bo", "112", "Al", "211", "Cy", "1-1 2");
        Device.grant(Manifest.permission.READ_CONTACTS);
        Device.grant(Device.CORE_PERMISSIONS);
        Device.bindUnpaidBilling();
        ActivityController<MainActivity> main = Device.launch();
        show(main.get());
        ListView rows = (ListView) dialog().findViewById(R.id.contactimportdialog_listview);
        assertEquals("[Al, Bo]", titles(rows));

        ((EditText) dialog().findViewById(R.id.contactimportdialog_search_text)).setText("b");
        // The activity is put through a full restart after "b" is typed, so the "[Bo]" below shows
        // the filter was kept.
        main.pause().stop().start().resume();
        settle();
        rows.performItemClick(null, 0, 0);
        assertEquals("[Bo]", titles(rows));
        assertEquals("1 selected", ((TextView) dialog().findViewById(R.id.contactimportdialog_textview_selection_amount)).getText().toString());
    }

    @Test
    public void contactsPermissionIsExplainedFirstAndDenialCloses() {
        MainActivity main = Device.start();
        // With a rationale due, the explanation must appear before any permission request is
        // started, which the null check on started activities confirms.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        Dialog importDialog = show(main).getDialog();
        assertEquals(main.getString(R.string.dialog_request_contacts_permission_message), shadowOf(dialog()).getMessage());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        ok();
        assertEquals(1, answer(main, PERMISSION_DENIED).requestCode);
        assertFalse(importDialog.isShowing());
    }

    @Test
    public void filterMatchesStartsOfNamePartsOrPartOfNumber() {
        ImportAdapter adapter = new ImportAdapter(Device.app(), R.layout.listitem_import, Arrays.asList(
                new PhoneNumberEntry("040 123", "John Doe"), new PhoneNumberEntry("050 777", "Dora Jones"),
                new PhoneNumberEntry("0601", "Mary Smith")));
        ListView list = new ListView(Device.app());
        list.setAdapter(adapter);
        // "jo" matches word starts in John and Jones. " JO do " is trimmed and case-insensitive,
        // and each of its words needs a matching start. "jo sm" fits no single name. "oh" lies
        // inside John, not at a start. "77" matches inside a number.
        String[][] cases = {{"jo", "[John Doe, Dora Jones]"}, {" JO do ", "[John Doe, Dora Jones]"}, {"jo sm", "[]"},
                {"oh", "[]"}, {"77", "[Dora Jones]"}, {"", "[John Doe, Dora Jones, Mary Smith]"}};
        for (String[] c : cases) {
            adapter.getFilter().filter(c[0]);
            settle();
            assertEquals(c[0], c[1], titles(list));
        }
    }
}
