/*
 * Drives the app under Robolectric to check four things: the help dialog on each screen, where Up
 * leads, the analytics hits written to the log, and the backup agent's backup and restore of group
 * files. Screens are reached through chained helpers. The group list comes from Device.start. The
 * group editor opens from a click on the list's first row. The sender opens after a message is
 * written and confirmed. The template screen comes from a launch with a paid store bound. The
 * backup helpers share a state file that holds one big-endian long modification time, or no bytes
 * at all when there is no earlier backup.
 */
package fi.quabevo.smswizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.widget.*;


import fi.quabevo.smswizard.activities.*;
import fi.quabevo.smswizard.billing.SubscriptionManager;
import fi.quabevo.smswizard.sms.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HelpUpBackupAnalyticsTest {

	/**
	 * The idle comes before the lookup, so a dialog requested by the previous action is the one
	 * returned.
	 */
	private static AlertDialog latest() {
		Device.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Device.idle();
	}

	/**
	 * text is a string resource id, not the text itself. The dialog's help_privacy_policy_link
	 * view must show that string's value.
	 */
	private static void help(int text, Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.action_help);
		AlertDialog dialog = latest();
		assertEquals("Help", shadowOf(dialog).getTitle());
		assertEquals(screen.getString(text), ((TextView) dialog.findViewById(R.id.help_privacy_policy_link)).getText().toString());
	}

	/**
	 * Clicks position 0 with a null view, then returns the GroupEditorActivity that the main
	 * screen asked to start.
	 */
	private static GroupEditorActivity editor(MainActivity main) {
		((ListView) main.findViewById(R.id.grouplist)).performItemClick(null, 0, 0);
		return Device.follow(main, GroupEditorActivity.class).get();
	}

	/** The editor's send button, then a send type: the message editor opens. */
	private static AlertDialog message(GroupEditorActivity editor, int sendType) {
		editor.findViewById(R.id.send_message_to_group_button).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the chosen item, so the pick takes effect
		// without the menu being drawn.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(sendType));
		return latest();
	}

	/**
	 * Writes "Hi" into an empty message and presses positive twice: first on the editor, then on
	 * the confirmation it opens. It then starts the service the app asked for and returns the
	 * sender screen the editor opened.
	 */
	private static SmsSenderActivity sender(GroupEditorActivity editor) {
		AlertDialog dialog = message(editor, R.id.sendtype_empty);
		((TextView) dialog.findViewById(R.id.smseditor_edittext_message)).setText("Hi");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		Device.startRequestedService();
		return Device.follow(editor, SmsSenderActivity.class).get();
	}

	private static TemplateActivity templates() {
		// The paid store is bound before launch, so the main screen offers the templates menu item
		// that is clicked next.
		Device.bindBilling(new Device.PaidStore());
		MainActivity main = Device.launch().get();
		shadowOf(main).clickMenuItem(R.id.action_templates);
		return Device.follow(main, TemplateActivity.class).get();
	}

	@Test
	public void helpOnEachScreen() {
		MainActivity main = Device.start();
		help(R.string.help_groups_text, main);
		GroupEditorActivity editor = editor(main);
		help(R.string.help_editor_text, editor);
		// The sender is built from the same editor, while templates() launches the main screen
		// anew.
		help(R.string.help_sender_text, sender(editor));
		help(R.string.help_templates_text, templates());
	}

	/** Taps Up; the system's activity client must be asked to go up to the group list. */
	private static void up(Activity screen) {
		// A one-element array lets the lambda record the Intent passed to navigateUpTo.
		Intent[] asked = new Intent[1];
		var c = IActivityClientController.class;
		// The proxy answers every call with null, except for boolean-returning methods. Those
		// report whether navigateUpTo has been seen, so the Up request counts as handled.
		var system = ActivityClient.setActivityClientController(c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c},
				(proxy, method, args) -> {
					if (method.getName().equals("navigateUpTo")) {
						asked[0] = (Intent) args[1];
					}
					return method.getReturnType() == boolean.class ? asked[0] != null : null;
				})));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		// The previous controller is put back so that later code talks to the usual activity
		// client again.
		ActivityClient.setActivityClientController(system);
		// If navigateUpTo was never called, asked[0] is still null and this line throws a
		// NullPointerException instead of failing the assertion.
		assertEquals(MainActivity.class.getName(), asked[0].getComponent().getClassName());
	}

	@Test
	public void upLeadsBackToGroupList() {
		GroupEditorActivity editor = editor(Device.start());
		up(sender(editor));
		up(editor);
		up(templates());
	}

	@Test
	public void analyticsEventsReachStandIn() {
		// Launches without payment and answers the permission request with three values of -1
		// (PERMISSION_DENIED), whatever permissions were asked for.
		Device.bindUnpaidBilling();
		MainActivity denied = Device.launch().get();
		var asked = shadowOf(denied).getLastRequestedPermission();
		denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1, -1});
		GroupEditorActivity editor = editor(Device.start());
		// Without a subscription the template send type opens a prompt. It is refused the first
		// time and accepted the second, which produces the Negative and Positive hits.
		click(message(editor, R.id.sendtype_template), AlertDialog.BUTTON_NEGATIVE);
		click(message(editor, R.id.sendtype_template), AlertDialog.BUTTON_POSITIVE);
		// The log lines for the "GAv4" tag are joined by List.toString, so each expected fragment
		// only has to appear somewhere in that text. The last fragment also requires those four
		// fields to be adjacent and in that order within one hit.
		String hits = ShadowLog.getLogsForTag("GAv4").toString();
		for (String hit : new String[] {"&ec=Permissions, &el=" + asked.requestedPermissions[0], "&el=template_notsubscribed",
				"&t=screenview", "&el=Negative", "&el=Positive, &ev=24, &t=event, &tid=UA-00000000-1"}) {
			assertTrue(hit, hits.contains(hit));
		}
	}

	private static File state(long time) throws IOException {
		File file = File.createTempFile("state", null);
		// A time of 0 or less writes an empty file, the case with no earlier backup. Any other
		// time becomes 8 big-endian bytes.
		Files.write(file.toPath(), time > 0 ? ByteBuffer.allocate(8).putLong(time).array() : new byte[0]);
		return file;
	}

	private static long time(File state) throws IOException {
		// Reads the first 8 bytes. An empty or shorter file throws BufferUnderflowException.
		return ByteBuffer.wrap(Files.readAllBytes(state.toPath())).getLong();
	}

	private static ParcelFileDescriptor fd(File file) throws IOException {
		// Opened read-write so the same file can serve as both the old and the new state in
		// backup().
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	private static SmswizardBackupAgent agent() {
		return Robolectric.buildBackupAgent(SmswizardBackupAgent.class).create().get();
	}

	/** A backup whose new state replaces the old one in the same file. */
	private static List<BackupDataEntity> backup(File state) throws IOException {
		var out = BackupDataOutputFactory.newInstance();
		agent().onBackup(fd(state), out, fd(state));
		return ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
	}

	private static File restore(BackupDataEntity... entities) throws IOException {
		var in = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : entities) {
			in.addEntity(entity);
		}
		// The entities are fed in the order given, with app version 1 and an empty new-state file.
		// The result is the group root directory, where the restored files should land.
		agent().onRestore(in.build(), 1, fd(state(0)));
		return new File(GroupStore.getRootDirectory());
	}

	@Test
	public void backupAndRestoreGroups() throws IOException {
		File friends = new File(restore(BackupDataEntity.create("Friends", "+555123,Ann\n")), "Friends");
		ListView list = (ListView) Device.start().findViewById(R.id.grouplist);
		assertEquals("Friends", ((PhoneNumberGroup) list.getItemAtPosition(0)).getName());
		// The state is set one second older than the restored file. For a file time T, the state
		// holds T-1000, so the agent sends "Friends" and writes T back. That is why a second
		// backup with state T sends nothing.
		File state = state(friends.lastModified() - 1000);
		List<BackupDataEntity> sent = backup(state);
		assertEquals(1, sent.size());
		assertEquals("Friends", sent.get(0).key());
		assertEquals("+555123,Ann\n", new String(sent.get(0).data()));
		assertEquals(friends.lastModified(), time(state));
		assertTrue(backup(state).isEmpty());
	}

	@Test
	public void backupWithoutOldStateSendsEveryGroup() throws IOException {
		Device.start();
		File state = state(0);
		// With an empty state every group is sent. The new state holds the lastModified time of
		// "Example group".
		assertEquals("Example group", backup(state).get(0).key());
		assertEquals(new File(GroupStore.getRootDirectory(), "Example group").lastModified(), time(state));
	}

	@Test
	public void restoreSkipsKeysOutsideGroupFolder() throws IOException {
		// Keys beginning with "../" would point beside the group folder. The test checks that
		// nothing is written there, while "Kept" is restored inside the folder.
		File dir = restore(BackupDataEntity.create("../x", "1"), BackupDataEntity.create("../contactlist2", "2"),
				BackupDataEntity.create("Kept", "K"));
		assertFalse(new File(dir.getParent(), "x").exists() || new File(dir.getParent(), "contactlist2").exists());
		assertEquals("K", new String(Files.readAllBytes(new File(dir, "Kept").toPath())));
	}
}
