/*
 * Robolectric tests run Main through failing, connected, disconnected and network-change paths.
 * FakeEngine answers on the management socket where minivpn would, and the tests check the play
 * icon, the service's start and stop, the log file and the dialogs. Flow starts the activity and
 * adds profiles. tearDown destroys whatever a test built and clears ServiceSSLVPN.mManager, so no
 * manager carries over into the next test.
 */
package com.welrevia.sslvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private ActivityController<Main> controller;
	private ServiceController<ServiceSSLVPN> service;
	private FakeEngine engine;

	@After
	public void tearDown() throws Exception {
		// Only some tests build a service or an engine, hence the null checks; every test,
		// directly or through connect, sets controller.
		if (service != null)
			service.destroy();
		if (engine != null)
			engine.close();
		controller.pause().stop().destroy();
		ServiceSSLVPN.mManager = null;
	}

	/**
	 * Gives the resource the play button's image was made from: R.drawable.play while idle and
	 * R.drawable.stop while connected, as these tests compare.
	 */
	private int playIcon() {
		ImageButton play = (ImageButton) controller.get().findViewById(R.id.btnPlay);
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns an empty string before any alert has shown, so idleUntil can poll this condition
	 * before the connecting dialog exists.
	 */
	private static String dialogText() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void playRunsTheConnectionUpToTheTun() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		Flow.addProfile(main, "OFFICE", Flow.OVPN);

		// Play opens the InputAuthDlg fragment; pressing its OK with the credentials filled in
		// sets off the connecting task.
		main.findViewById(R.id.btnPlay).performClick();
		Flow.idle();
		DialogFragment auth = (DialogFragment) main.getFragmentManager().findFragmentByTag("InputAuthDlg");
		((EditText) auth.getDialog().findViewById(R.id.username)).setText("tester");
		((EditText) auth.getDialog().findViewById(R.id.password)).setText("secret");
		auth.getDialog().findViewById(R.id.btnOK).performClick();

		// The user gives the VPN consent that the app asks for, and Android starts the service.
		Flow.idleUntil("the consent request", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Answering the consent activity with RESULT_OK makes Main start the service. The test
		// then builds the service itself from that exact intent, so it gets the profile path that
		// Main chose.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Flow.idleUntil("the service start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(ServiceSSLVPN.class, start).create().startCommand(0, 1);

		// The expected text is the fail step's string followed by its message, joined with a space
		// the way updateConnectingStep builds it.
		Flow.idleUntil("the tun step", () -> dialogText().equals("Failed: cannot open tun"));
		File[] logs = new File(main.mPathOfLogs, "OFFICE").listFiles();
		// Each attempt writes one log file under a folder named after the alias; exactly one
		// attempt ran here.
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log, log.contains("Attempting to establish TCP connection with [AF_INET]127.0.0.1:4443"));
		// The stand-in accepts only tester/secret, with the device's MAC before the password.
		assertTrue(log, log.contains("Auth: user tester from device 02:00:00:00:00:00"));
		// After the failure the button is back to play and the service has been stopped.
		assertEquals(R.drawable.play, playIcon());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		// The reason stays until the user closes it.
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(connecting.isShowing());
		// The failure made the close button visible; pressing it ends the attempt with
		// RESULT_CANCELED and closes the dialog.
		connecting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.idle();
		assertFalse(connecting.isShowing());
	}

	@Test
	public void serviceWithoutAnEngineReportsNoConnection() throws Exception {
		controller = Flow.start();
		VpnConfig profile = Flow.addProfile(controller.get(), "OFFICE", Flow.OVPN);
		// No engine binary is in the cache, so none starts and no management socket answers.
		Intent start = new Intent(controller.get(), ServiceSSLVPN.class)
				.putExtra(controller.get().getPackageName() + ".path", profile.mPath);
		service = Robolectric.buildService(ServiceSSLVPN.class, start).create().startCommand(0, 1);
		// Nothing answers on the management socket, so checkconnection reports null.
		assertNull(ServiceSSLVPN.checkconnection());
	}

	/** A connected tab, with the test in the engine's place. */
	private VpnConfig connect() throws Exception {
		controller = Flow.start();
		VpnConfig profile = Flow.addProfile(controller.get(), "HOME", Flow.OVPN);
		// FakeEngine starts the service itself and returns once the service's lasting connection
		// has been accepted.
		engine = new FakeEngine(profile.mPath);
		// hold sends the hold prompt and consumes the app's three answering commands, which this
		// helper does not check.
		engine.hold();
		engine.send(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.6 255.255.255.0 1500 subnet\n");
		// Consumes the app's reply to the IFCONFIG request before the engine reports CONNECTED.
		engine.read();
		engine.send(">STATE:1,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1\n");
		Flow.idleUntil("the connected tab", () -> playIcon() == R.drawable.stop);
		return profile;
	}

	@Test
	public void connectedProfileShowsDetailsAndIsKept() throws Exception {
		VpnConfig profile = connect();
		Main main = controller.get();
		engine.send(">NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 0.0.0.0\n"
				+ ">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1\n>STATE:1,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1\n");
		// One read for each of the two NEED-OK confirmations sent above.
		engine.read();
		engine.read();
		// The tab reads the details back from the file once the engine's thread reports them.
		FragTabContent tab = (FragTabContent) main.getFragmentManager().findFragmentByTag(profile.mPath);
		Flow.idleUntil("the details on the tab", () -> tab.mConfig.mInfo.mDnslist.contains("10.8.0.1"));
		Flow.idle();
		assertEquals("10.8.0.6", ((TextView) main.findViewById(R.id.edt_local_ip)).getText().toString());
		main.findViewById(R.id.btnInfo).performClick();
		// The info dialog lists the MTU, the DNS servers and the routes, one route per
		// tab-indented line.
		assertEquals("MTU = 1500\nDNS: 10.8.0.1\nRoute: \n\t0.0.0.0/0[Remote Gateway]\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// While connected the profile is neither removed nor offered a new name.
		shadowOf(main).clickMenuItem(R.id.action_remove_config);
		assertEquals(main.getString(R.string.remove_config_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(new File(profile.mPath).exists());
		// Selecting the already selected tab again would offer a rename; while connected, no
		// FragConfigRename appears.
		main.getActionBar().getSelectedTab().select();
		Flow.idle();
		assertNull(main.getFragmentManager().findFragmentByTag("FragConfigRename"));
	}

	@Test
	public void playWhileConnectedDisconnects() throws Exception {
		VpnConfig profile = connect();
		controller.get().findViewById(R.id.btnPlay).performClick();
		Flow.idle();
		// Play while connected sends a SIGINT signal over the socket, and the profile file is
		// rewritten as not connected.
		assertEquals("signal SIGINT", engine.read());
		assertEquals(R.drawable.play, playIcon());
		assertFalse(new VpnConfig(profile.mPath, false).mIsConnected);
	}

	@Test
	public void networkLossStopsAndNetworkChangeReconnects() throws Exception {
		connect();
		ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Activity.CONNECTIVITY_SERVICE);
		// The sticky delivery of the network the connection started on changes nothing.
		controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A Wi-Fi network differs from the starting network's type and extra info, so the receiver
		// asks minivpn to reconnect.
		controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Flow.idle();
		assertEquals("signal SIGUSR1", engine.read());
		// A reconnect keeps the tab connected, so the stop icon stays.
		assertEquals(R.drawable.stop, playIcon());

		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network the receiver reports NET_CUT, and the tab stops the service and
		// shows play.
		controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Flow.idle();
		assertEquals(R.drawable.play, playIcon());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
