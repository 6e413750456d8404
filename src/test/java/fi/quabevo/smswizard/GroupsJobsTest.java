/*
 * Drives the app's group screens end to end under Robolectric: the permission gate, group files on
 * external storage, the editor's dialogs and the phone contact import. The static helpers act as
 * the user, pressing views, typing into the latest dialog and answering permission requests, and
 * each runs the main looper afterwards so posted work has finished before the next assertion.
 * Group state is checked on disk through file and read, each group being one file of number,name
 * lines under GroupStore's root.
 */
package fi.quabevo.smswizard;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.*;

import fi.quabevo.smswizard.activities.GroupEditorActivity;
import fi.quabevo.smswizard.activities.MainActivity;
import fi.quabevo.smswizard.sms.GroupStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

/** Jobs 1-6 of shared/JOBS.md, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {
    /**
     * Extra key under which a permission request intent carries the requested names; answer reads
     * it and hands the same names back with the results.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The phone's contacts: ContactsContract's phone rows, given as name, number, name, ... */
    public static class Phones extends ContentProvider {
        /**
         * Set by register before the provider is created and read on every query, as name, number
         * pairs.
         */
        static String[] rows;

        public static void register(String... namesAndNumbers) {
            rows = namesAndNumbers;
            // Registering under ContactsContract's authority routes the app's contact queries
            // here.
            Robolectric.buildContentProvider(Phones.class).create(ContactsContract.AUTHORITY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Projection, selection and sort are ignored and every row comes back in the order
            // given, so any sorting or merging a test sees is the app's own.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            // An odd count of strings would make rows[i + 1] run off the end.
            for (int i = 0; i < rows.length; i += 2) {
                cursor.addRow(new String[] {rows[i], rows[i + 1]});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    public static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static void titled(int res) { assertEquals(Device.app().getString(res), shadowOf(dialog()).getTitle()); }

    public static void click(View v) {
        // performClick returns false when no listener took the click, so this also proves the view
        // is wired.
        assertTrue(v.performClick());
        Device.idle();
    }

    /** The latest dialog's OK, which must be on. */
    public static void ok() {
        // A disabled button still runs its listener on performClick, so this check keeps tests
        // from pressing what a user could not.
        assertTrue(dialog().getButton(BUTTON_POSITIVE).isEnabled());
        click(dialog().getButton(BUTTON_POSITIVE));
    }

    static void type(int id, String value) { ((EditText) dialog().findViewById(id)).setText(value); }

    /** Runs the list filter's own thread, then the main looper. */
    public static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // Filter results are posted back to the main looper, so it is idled last to let them reach
        // the adapter.
        Device.idle();
    }

    static String text(ListView list, int row, int id) {
        // With no view to reuse, getView builds a fresh row, so the text read is what the adapter
        // shows now.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    public static String titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list, i, R.id.listitem_title));
        }
        return titles.toString();
    }

    static ListView list(Activity a, int id) { return (ListView) a.findViewById(id); }

    static void tap(ListView list, int row) {
        // The row index serves as both position and id, with no view, so a listener that reads the
        // clicked view gets null.
        list.performItemClick(null, row, row);
        Device.idle();
    }

    /**
     * file("") gives the root folder itself, used to list every group.
     */
    public static File file(String group) { return new File(GroupStore.getRootDirectory(), group); }

    public static String read(String group) throws IOException {
        return new String(Files.readAllBytes(file(group).toPath()));
    }

    /** The system's permission screen answers the activity's last request, each permission alike. */
    public static ShadowActivity.IntentForResult answer(Activity a, int result) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Granting first means the app's own permission check already passes when it handles the
        // result.
        if (result == PERMISSION_GRANTED) {
            Device.grant(names);
        }
        // The result code is RESULT_OK even on denial; the per-permission array carries the
        // answer.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Device.idle();
        return asked;
    }

    /**
     * Same setup as Device.start, but returns the controller so tests can pause and resume the
     * main screen to make it reload.
     */
    static ActivityController<MainActivity> launch() {
        Device.grant(Device.CORE_PERMISSIONS);
        Device.bindUnpaidBilling();
        return Device.launch();
    }

    static GroupEditorActivity open(MainActivity main, int row) {
        tap(list(main, R.id.grouplist), row);
        return Device.follow(main, GroupEditorActivity.class).get();
    }

    static void addMenu(Activity editor, int item) {
        click(editor.findViewById(R.id.add_contact_button));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The chosen item goes straight to the popup's listener instead of through a tapped view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Device.idle();
    }

    @Test
    public void permissionGateAsksUntilGranted() {
        // Nothing is granted here, so the launch stops at the gate and no group list is inflated.
        Device.bindUnpaidBilling();
        MainActivity main = Device.launch().get();
        assertNull(main.findViewById(R.id.grouplist));
        ShadowActivity.IntentForResult asked = answer(main, PERMISSION_DENIED);
        // Request code 2 is the core-permission request; the contact import uses 1.
        assertEquals(2, asked.requestCode);
        assertTrue(Arrays.asList(asked.intent.getStringArrayExtra(NAMES)).containsAll(Arrays.asList(Device.CORE_PERMISSIONS)));
        assertEquals(main.getString(R.string.app_doesnt_work_without_permission), shadowOf(dialog()).getMessage());
        // Denial also sends an analytics event, read back from the GAv4 log tag.
        assertTrue(ShadowLog.getLogsForTag("GAv4").get(0).msg.contains("&ea=Denied, &ec=Permissions, &el=android.permission"));
        ok();
        // After the dialog the gate asks again, and this time the list appears.
        assertEquals(2, answer(main, PERMISSION_GRANTED).requestCode);
        assertEquals("[Example group]", titles(list(main, R.id.grouplist)));
    }

    @Test
    public void groupListSortsCountsAndShowsEmptyView() throws IOException {
        ActivityController<MainActivity> app = launch();
        Files.write(file("zeta").toPath(), "1,A\n2,B\n".getBytes());
        assertTrue(file("alpha").createNewFile());
        // Pause and resume make the list reload from disk.
        app.pause().resume();
        ListView groups = list(app.get(), R.id.grouplist);
        // The order is case-insensitive: plain string order would put "Example group" first, since
        // 'E' sorts before 'a'.
        assertEquals("[alpha, Example group, zeta]", titles(groups));
        // Row 2 is zeta, whose two lines count as 2 contacts.
        assertEquals("2 contacts", text(groups, 2, R.id.listitem_group_info));

        for (File f : file("").listFiles()) {
            assertTrue(f.delete());
        }
        app.pause().resume();
        // The same ListView survives resume, so its count shows the reload.
        assertEquals(0, groups.getCount());
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.empty_list).getVisibility());
    }

    @Test
    public void createGroupOpensEditorAndRefusesBadNames() {
        MainActivity main = Device.start();
        click(main.findViewById(R.id.add_group_button));
        // OK starts disabled while the name is empty.
        assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
        type(R.id.addphonenumbergroupdialog_edittext, "Ace");
        ok();
        assertTrue(file("Ace").isFile());
        // Creating a group marks backup data as changed.
        assertTrue(shadowOf(new BackupManager(main)).isDataChanged());
        assertEquals("Ace", Device.follow(main, GroupEditorActivity.class).get().getSupportActionBar().getTitle());

        click(main.findViewById(R.id.add_group_button));
        type(R.id.addphonenumbergroupdialog_edittext, "Ace");
        ok();
        titled(R.string.dialog_groupalreadyexists_title);
        // OK on the exists dialog returns to the name dialog with the typed name kept.
        ok();
        EditText name = (EditText) dialog().findViewById(R.id.addphonenumbergroupdialog_edittext);
        assertEquals("Ace", name.getText().toString());
        // A slash makes the name a path; the app refuses it and no file named a appears.
        name.setText("a/b");
        ok();
        titled(R.string.dialog_groupaddfailure_title);
        assertFalse(file("a").exists());
        assertEquals("[Ace, Example group]", titles(list(main, R.id.grouplist)));
    }

    @Test
    public void editContactsReplaceDeleteAndUndo() throws IOException {
        ActivityController<MainActivity> app = launch();
        assertTrue(file("Team").createNewFile());
        app.pause().resume();
        // Sorted case-insensitively, row 0 is Example group and row 1 is Team.
        GroupEditorActivity editor = open(app.get(), 1);
        ImageView send = (ImageView) editor.findViewById(R.id.send_message_to_group_button);
        // The send button has a color filter while the group is empty and loses it once contacts
        // exist.
        assertNotNull(send.getColorFilter());
        click(send);
        titled(R.string.dialog_emptygroup_title);

        // A name opens a manual-add dialog and fills its name; the number after it fills the same
        // dialog, whose OK stays off until a number is typed.
        for (String contact : new String[] {"Zed", "040-1", "Amy", "050 2"}) {
            if (contact.startsWith("0")) {
                assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
                type(R.id.addphonenumberdialog_edittext_phonenumber, contact);
                ok();
            } else {
                addMenu(editor, R.id.addtype_manual);
                type(R.id.addphonenumberdialog_edittext_name, contact);
            }
        }
        ListView contacts = list(editor, R.id.contact_list);
        assertEquals("[Amy, Zed]", titles(contacts));
        // The list sorts by name, while the file keeps the order of adding.
        assertEquals("040-1,Zed\n050 2,Amy\n", read("Team"));
        assertNull(send.getColorFilter());

        tap(contacts, 1);
        type(R.id.addphonenumberdialog_edittext_name, "Zak");
        // 0502 has the same digits as Amy's "050 2"; after confirming the replace dialog only Zak
        // is left, so Zed's edit took Amy's place.
        type(R.id.addphonenumberdialog_edittext_phonenumber, "0502");
        ok();
        titled(R.string.dialog_replacecontact_title);
        ok();
        assertEquals("[Zak]", titles(contacts));
        assertEquals("0502,Zak\n", read("Team"));

        tap(contacts, 0);
        click(dialog().findViewById(R.id.dialog_with_delete_button));
        assertEquals(0, contacts.getCount());
        assertEquals("", read("Team"));
        // The snackbar's undo writes the deleted line back.
        click(editor.findViewById(android.support.design.R.id.snackbar_action));
        assertEquals("[Zak]", titles(contacts));
        assertEquals("0502,Zak\n", read("Team"));
    }

    @Test
    public void importContactsFromPhone() throws IOException {
        // Adam Smith and A. Smith share the digits 5550100 and only Adam Smith is listed; rows
        // come back sorted by name.
        Phones.register("Mary Jones", "+358 40 111", "Adam Smith", "555-0100", "A. Smith", "5550100",
                "Ben Adams", "555 0200", "Jane Roe", "555-987-6543");
        GroupEditorActivity editor = open(Device.start(), 0);
        addMenu(editor, R.id.addtype_import);
        // Import asks for the contacts permission with request code 1.
        assertEquals(1, answer(editor, PERMISSION_GRANTED).requestCode);

        AlertDialog d = dialog();
        ListView rows = (ListView) d.findViewById(R.id.contactimportdialog_listview);
        TextView selected = (TextView) d.findViewById(R.id.contactimportdialog_textview_selection_amount);
        assertEquals("[Adam Smith, Ben Adams, Jane Roe, Mary Jones]", titles(rows));
        assertFalse(d.getButton(BUTTON_POSITIVE).isEnabled());
        // Row 2 is Jane Roe; tapping it selects, deselects and selects again.
        tap(rows, 2);
        assertEquals("1 selected", selected.getText().toString());
        tap(rows, 2);
        assertEquals("0 selected", selected.getText().toString());
        assertFalse(d.getButton(BUTTON_POSITIVE).isEnabled());
        tap(rows, 2);
        // "ad" matches Adam Smith and Ben Adams regardless of case; Jane Roe stays selected though
        // hidden, so tapping Adam Smith gives 2.
        type(R.id.contactimportdialog_search_text, "ad");
        settle();
        assertEquals("[Adam Smith, Ben Adams]", titles(rows));
        tap(rows, 0);
        assertEquals("2 selected", selected.getText().toString());
        ok();
        assertTrue(read("Example group").endsWith("555-0100,Adam Smith\n"));
        titled(R.string.dialog_replacecontact_title);
        ok();
        assertTrue(read("Example group").endsWith("555-987-6543,Jane Roe\n"));
        // The example group had 3 contacts; Adam makes 4 and Jane replaces one, so the count stays
        // 4.
        assertEquals(4, list(editor, R.id.contact_list).getCount());
    }

    @Test
    public void deleteGroupClosesEditorAndLeavesList() {
        ActivityController<MainActivity> app = launch();
        GroupEditorActivity editor = open(app.get(), 0);
        // Idling after the menu click lets the confirm dialog appear.
        shadowOf(editor).clickMenuItem(R.id.action_delete_group);
        Device.idle();
        ok();
        assertFalse(file("Example group").exists());
        // Deleting the group finishes the editor, and the main list is empty on return.
        assertTrue(editor.isFinishing());
        app.pause().resume();
        assertEquals(0, list(app.get(), R.id.grouplist).getCount());
    }
}
