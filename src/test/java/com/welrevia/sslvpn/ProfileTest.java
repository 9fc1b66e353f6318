/*
 * Tests the main activity's profile tabs and the dialogs they lead to: restoring tabs across
 * restarts, renaming, removing, settings, the credentials prompt, per-connection logs and the log
 * viewer. Profiles are added through Flow.addProfile and checked by reading their files back with
 * new VpnConfig(path, false). restart destroys the live activity and starts a new one, replacing
 * the shared controller so tearDown always closes the current one; fragment finds a DialogFragment
 * by tag in that activity.
 */
package com.welrevia.sslvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private ActivityController<Main> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private Main restart() {
		controller.pause().stop().destroy();
		controller = Flow.start();
		return controller.get();
	}

	private DialogFragment fragment(String tag) {
		return (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void tabsAreKeptAcrossRestarts() throws Exception {
		controller = Flow.start();
		Flow.addProfile(controller.get(), "HQ", Flow.OVPN);
		VpnConfig branch = Flow.addProfile(controller.get(), "BRANCH", Flow.OVPN);
		Flow.addProfile(controller.get(), "LAB", Flow.OVPN);
		// Tab 1 is BRANCH; after the restart the same tab is selected, all three tabs return, and
		// no import chooser is shown.
		controller.get().getActionBar().getTabAt(1).select();

		ActionBar bar = restart().getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("BRANCH", bar.getSelectedTab().getText());
		assertNull(fragment("SelImportDlg"));

		// Each profile file sits in the "configs" folder under its mID; once BRANCH's file is
		// gone, the next start drops its tab and LAB moves to index 1.
		new File(controller.get().getDir("configs", 0), branch.mID).delete();
		bar = restart().getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("LAB", bar.getTabAt(1).getText());
	}

	@Test
	public void reselectingATabRenamesTheProfile() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		Flow.addProfile(main, "HQ", Flow.OVPN);
		VpnConfig lab = Flow.addProfile(main, "LAB", Flow.OVPN);
		Flow.write(new File(main.mPathOfLogs, "LAB/1.log"), "line\n");
		// Selecting the tab that is already selected opens the rename dialog.
		main.getActionBar().getSelectedTab().select();
		Flow.idle();

		EditText name = (EditText) fragment("FragConfigRename").getDialog().findViewById(R.id.new_name);
		Button ok = (Button) fragment("FragConfigRename").getDialog().findViewById(R.id.btnOK);
		// "hq" leaves OK disabled while "lab 2" enables it; the saved alias is "LAB2", so names
		// are stored upper-cased without spaces, and "hq" matches the existing HQ.
		name.setText("hq");
		assertFalse(ok.isEnabled());
		name.setText("lab 2");
		assertTrue(ok.isEnabled());
		ok.performClick();
		Flow.idle();
		assertEquals("LAB2", main.getActionBar().getSelectedTab().getText());
		assertEquals("LAB2", new VpnConfig(lab.mPath, false).mAlias);
		// The profile's log folder is renamed with it, and the old folder is gone.
		assertTrue(new File(main.mPathOfLogs, "LAB2/1.log").exists());
		assertFalse(new File(main.mPathOfLogs, "LAB").exists());
	}

	@Test
	public void removingAProfileCanDeleteItsLogs() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		VpnConfig hq = Flow.addProfile(main, "HQ", Flow.OVPN);
		Flow.write(new File(main.mPathOfLogs, "HQ/1.log"), "line\n");
		// The remove item asks for confirmation; with chkDeletlog checked, the positive button
		// deletes both the profile file and its log folder.
		shadowOf(main).clickMenuItem(R.id.action_remove_config);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) confirm.findViewById(R.id.chkDeletlog)).setChecked(true);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.idle();
		assertEquals(0, main.getActionBar().getTabCount());
		assertFalse(new File(hq.mPath).exists());
		assertFalse(new File(main.mPathOfLogs, "HQ").exists());
		// The removed profile is not saved, so the next start offers the import chooser again.
		restart();
		assertNotNull(fragment("SelImportDlg"));
	}

	@Test
	public void settingsAreWrittenOnDismiss() throws Exception {
		controller = Flow.start();
		VpnConfig hq = Flow.addProfile(controller.get(), "HQ",
				Flow.OVPN + "#MULTIPLE_IP=127.0.0.1;127.0.0.2;\n#PORT_RANGE=3\n");
		controller.get().findViewById(R.id.btnSetting).performClick();
		Flow.idle();
		DialogFragment settings = fragment("FragConfigSetting");
		Spinner address = (Spinner) settings.getDialog().findViewById(R.id.spinAddress);
		Spinner port = (Spinner) settings.getDialog().findViewById(R.id.spinPort);
		// The address spinner stays disabled while random selection is on.
		assertFalse(address.isEnabled());
		((Switch) settings.getDialog().findViewById(R.id.swRandom)).setChecked(false);
		assertTrue(address.isEnabled());
		address.setSelection(1);
		port.setSelection(2);
		((Switch) settings.getDialog().findViewById(R.id.swRemotegateway)).setChecked(false);
		Flow.idle();

		// Saving credentials asks for them; Cancel turns the switch back off.
		Switch save = (Switch) settings.getDialog().findViewById(R.id.swSaveup);
		save.setChecked(true);
		Flow.idle();
		DialogFragment auth = fragment("InputAuthDlg");
		// In the credentials dialog opened from settings, the save box is disabled, because saving
		// is what the switch already asked for.
		assertFalse(auth.getDialog().findViewById(R.id.checksaveuserpass).isEnabled());
		auth.getDialog().findViewById(R.id.btnCancel).performClick();
		Flow.idle();
		assertFalse(save.isChecked());

		// The settings are written only when the dialog is dismissed, so the file is read after
		// this.
		settings.dismiss();
		Flow.idle();
		VpnConfig saved = new VpnConfig(hq.mPath, false);
		assertFalse(saved.mIsRandom);
		assertEquals("127.0.0.2", saved.mServerNameSelect);
		assertEquals("4445", saved.mServerPortSelect);
		assertFalse(saved.mRemoteGateway);
		// Cancelling the credentials prompt left saving off in the file as well.
		assertFalse(saved.mSaveUserPass);
	}

	@Test
	public void credentialsPromptStartsTheConnection() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		VpnConfig hq = Flow.addProfile(main, "HQ", Flow.OVPN);
		// With no saved credentials, play opens the credentials prompt.
		main.findViewById(R.id.btnPlay).performClick();
		Flow.idle();
		DialogFragment auth = fragment("InputAuthDlg");
		Button ok = (Button) auth.getDialog().findViewById(R.id.btnOK);
		((EditText) auth.getDialog().findViewById(R.id.username)).setText(" tester ");
		assertFalse(ok.isEnabled());
		((EditText) auth.getDialog().findViewById(R.id.password)).setText("secret");
		assertTrue(ok.isEnabled());
		((CheckBox) auth.getDialog().findViewById(R.id.checksaveuserpass)).setChecked(true);
		ok.performClick();
		// After OK the app asks for VPN consent with code START_VPN_PROFILE, shows the connecting
		// dialog, and saves the credentials and a start time.
		Flow.idleUntil("the consent request", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(Main.START_VPN_PROFILE, shadowOf(main).getNextStartedActivityForResult().requestCode);
		assertEquals(main.getString(R.string.connecting), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		VpnConfig saved = new VpnConfig(hq.mPath, false);
		assertEquals("tester", saved.mUsername);
		assertEquals("secret", saved.mPassword);
		assertTrue(saved.mSaveUserPass);
		assertFalse(saved.mConnectStartTime.isEmpty());
		// The steps that the connection reports show in the dialog, and success closes it.
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		SSLVPN.updateConnectingStepString("HQ", R.string.dns_resolving, "127.0.0.1", main);
		assertEquals("Resolving 127.0.0.1", shadowOf(connecting).getMessage());
		SSLVPN.updateConnectingStepString("HQ", R.string.success, "", main);
		assertFalse(connecting.isShowing());
	}

	@Test
	public void logsAreWrittenPerConnection() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		VpnConfig hq = Flow.addProfile(main, "HQ", Flow.OVPN);
		// The test creates the profile's log folder itself before writing.
		new File(main.mPathOfLogs, "HQ").mkdir();
		hq.mConnectStartTime = "20261218-101500";
		main.newLog(hq, "first");
		SSLVPN.addLogListener(main);
		SSLVPN.logMessage(hq, "MGMT:", "second");
		// Each connection's log is named after its start time plus "." and the profile mID, inside
		// the alias folder; logMessage appends the prefix and message as a new line.
		File log = new File(main.mPathOfLogs, "HQ/20261218-101500." + hq.mID);
		assertEquals("first\nMGMT:second\n", new String(Files.readAllBytes(log.toPath())));
	}

	@Test
	public void logViewerBrowsesTheLogs() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		Flow.addProfile(main, "HQ", Flow.OVPN);
		Flow.write(new File(main.mPathOfLogs, "HQ/20261218-101500.7"), "first\nsecond\n");
		Flow.write(new File(main.mPathOfLogs, "LAB/20261217-090000.8"), "other\n");
		// The log button starts LogExplorerActivity, which opens in the current profile's folder,
		// listing ".." and that folder's one file; clicking the file shows its text in an alert.
		main.findViewById(R.id.btnLog).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		LogExplorerActivity viewer = Robolectric.buildActivity(LogExplorerActivity.class, intent).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		assertEquals("..", list.getItemAtPosition(0));
		shadowOf(list).performItemClick(1);
		assertEquals("first\nsecond\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Up to the logs folder, and no higher.
		shadowOf(list).performItemClick(0);
		assertEquals(2, list.getCount());
		assertEquals("HQ", list.getItemAtPosition(0));
		assertEquals("LAB", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		// Inside LAB, its file follows "..".
		assertEquals("20261217-090000.8", list.getItemAtPosition(1));
	}
}
