/*
 * Tests ThreadManagement by letting a FakeEngine play the engine side of the management socket for
 * a saved profile called "LAB": the test writes management lines with send and takes each reply
 * with read. In setUp the test registers itself through addSpeedListener and
 * addConnectingStepListener, and tearDown removes it; each callback is flattened into a string and
 * queued, and next waits for the next one, so reports arriving on another thread can be checked in
 * order. Every test must set mEngine, since tearDown closes it.
 */
package com.welrevia.sslvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** ThreadManagement's rules, with the test in the engine's place on the management socket. */
@RunWith(RobolectricTestRunner.class)
public class ManagementTest implements SSLVPN.StateListener, SSLVPN.ConnectingStepListener {
	/**
	 * State reports as "alias:state:message"; mSteps below keeps "step:message", without the
	 * alias.
	 */
	private final BlockingQueue<String> mStates = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> mSteps = new LinkedBlockingQueue<>();
	private VpnConfig mProfile;
	private FakeEngine mEngine;

	@Override
	public void updateState(String alias, int state, String message) {
		mStates.add(alias + ":" + state + ":" + message);
	}

	@Override
	public void updateConnectingStep(String alias, int step, String message) {
		mSteps.add(step + ":" + message);
	}

	@Before
	public void setUp() throws Exception {
		SSLVPN.addSpeedListener(this);
		SSLVPN.addConnectingStepListener(this);
		mProfile = Flow.saveProfile(RuntimeEnvironment.getApplication().getFilesDir(), "LAB");
	}

	private void startEngine() throws Exception {
		// Completes the hold handshake that every other test needs before sending its own lines.
		mEngine = new FakeEngine(mProfile.mPath);
		mEngine.hold();
	}

	@After
	public void tearDown() throws Exception {
		SSLVPN.removeSpeedListener(this);
		SSLVPN.removeConnectingStepListener(this);
		mEngine.close();
	}

	private String next(BlockingQueue<String> queue) throws InterruptedException {
		// The ten-second limit turns a report that never comes into a failure rather than a hung
		// test.
		String item = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing reported", item);
		return item;
	}

	@Test
	public void answersTheEngineAndMarksTheProfileConnected() throws Exception {
		mEngine = new FakeEngine(mProfile.mPath);
		// Once held, the app answers with three commands, joined here by "|": release the hold,
		// ask for byte counts every 2 seconds, and turn on state reports.
		assertEquals("hold release|bytecount 2|state on", mEngine.hold());
		// A line split across two reads is handled once it is whole.
		mEngine.send(">NEED-OK:Need 'IFCO");
		// The pause lets the first half arrive in a read of its own, so the app must buffer a
		// partial line.
		Thread.sleep(100);
		mEngine.send("NFIG' confirmation MSG:10.8.0.6 255.255.255.0 1400 subnet\r\n");
		assertEquals("needok 'IFCONFIG' ok", mEngine.read());
		// Four requests arrive in one write; the reply after the two ROUTE confirmations is the
		// DNSSERVER one, so the UNKNOWN request gets no answer.
		mEngine.send(">NEED-OK:Need 'ROUTE' confirmation MSG:192.168.10.0 255.255.255.0\n"
				+ ">NEED-OK:Need 'ROUTE' confirmation MSG:0.0.0.0 0.0.0.0\n"
				+ ">NEED-OK:Need 'UNKNOWN' confirmation MSG:x\n"
				+ ">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1\n");
		assertEquals("needok 'ROUTE' ok", mEngine.read());
		assertEquals("needok 'ROUTE' ok", mEngine.read());
		assertEquals("needok 'DNSSERVER' ok", mEngine.read());

		mEngine.send(">STATE:1,RESOLVE,,,\n>STATE:1,TCP_CONNECT,,,\n>STATE:1,AUTH,,,\n"
				+ ">STATE:1,ASSIGN_IP,,10.8.0.6,\n>STATE:1,ADD_ROUTES,,,\n>STATE:1,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1\n");
		// The six STATE lines yield five connecting steps, in this order; ADD_ROUTES-style steps
		// can carry a null message.
		assertEquals(R.string.dns_resolving + ":127.0.0.1", next(mSteps));
		assertEquals(R.string.authorizing + ":", next(mSteps));
		assertEquals(R.string.allocatenetworkresource + ":10.8.0.6", next(mSteps));
		assertEquals(R.string.allocatenetworkresource + ":null", next(mSteps));
		assertEquals(R.string.success + ":", next(mSteps));
		// Success is reported with an empty message, and the connection details are written into
		// the profile file, which is read back from disk next.
		assertEquals("LAB:" + ThreadManagement.SUCCESS + ":", next(mStates));
		VpnConfig saved = new VpnConfig(mProfile.mPath, false);
		assertTrue(saved.mIsConnected);
		assertEquals("10.8.0.6", saved.mInfo.mLocalIP.mIp);
		assertEquals(1400, saved.mInfo.mMtu);
		assertEquals("[192.168.10.0/24, 0.0.0.0/0]", saved.mInfo.mRoutes.toString());
		assertEquals("[10.8.0.1]", saved.mInfo.mDnslist.toString());
	}

	@Test
	public void sendsCredentialsAndRefusesATapDevice() throws Exception {
		mProfile.mUsername = "tester";
		mProfile.mPassword = "my secret";
		// The credentials are written to the profile file before the engine starts, so the
		// password request is answered from the file.
		mProfile.WriteToFile();
		startEngine();
		mEngine.send(">PASSWORD:Need 'Auth' username/password\n");
		assertEquals("username 'Auth' tester", mEngine.read());
		// The password reply puts the device MAC, six hex pairs, before the password, which is
		// quoted because it holds a space, as EscapeChar does.
		assertTrue(mEngine.read().matches("password 'Auth' ([0-9a-f]{2}:){5}[0-9a-f]{2}\"my secret\""));
		// A device that reports no MAC address sends the zero address.
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		// The WifiManager is taken from the engine's service, the context the app reads the MAC
		// from.
		shadowOf((WifiManager) mEngine.service.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
		mEngine.send(">PASSWORD:Need 'Auth' username/password\n");
		assertEquals("username 'Auth' tester", mEngine.read());
		assertEquals("password 'Auth' 00:00:00:00:00:00\"my secret\"", mEngine.read());

		mEngine.send(">NEED-OK:Need 'OPENTUN' confirmation MSG:tap\n");
		// A request to open a tap device is cancelled, and the app reports a fail step carrying
		// the cannot_open_tun text, then the FAIL state.
		assertEquals("needok 'OPENTUN' cancel", mEngine.read());
		assertEquals(R.string.fail + ":" + RuntimeEnvironment.getApplication().getString(R.string.cannot_open_tun), next(mSteps));
		assertEquals("LAB:" + ThreadManagement.FAIL + ":", next(mStates));
	}

	@Test
	public void reportsRatesSinceTheLastCount() throws Exception {
		startEngine();
		// State 1 carries the second count and state 2 the first. First line: 2048 B is 2.0 KiB at
		// 2048/2 = 1024 B/s; 1000 B at 500 B/s. Second line: 4096 B is 4.0 KiB at (4096-2048)/2 =
		// 1.0 KiB/s; 5000 B is 4.9 KiB at (5000-1000)/2 = 2000 B/s, shown as 2.0 KiB.
		mEngine.send(">BYTECOUNT:1000,2048\n>BYTECOUNT:5000,4096\n");
		// The engine counts every 2 seconds, so each change is halved into a rate per second.
		assertEquals("LAB:1:  2.0 KiB,  1.0 KiB / s", next(mStates));
		assertEquals("LAB:2:   1000 B,    500 B / s", next(mStates));
		assertEquals("LAB:1:  4.0 KiB,  1.0 KiB / s", next(mStates));
		assertEquals("LAB:2:  4.9 KiB,  2.0 KiB / s", next(mStates));
	}

	@Test
	public void reportsFailures() throws Exception {
		startEngine();
		// Three FATAL texts each map to their own failure string; the fourth yields no step, since
		// the next step comes from the EXITING line.
		mEngine.send(">FATAL:Cannot load CA certificate file [[INLINE]] (no such file)\n"
				+ ">FATAL:Error: private key password verification failed\n"
				+ ">FATAL:Cannot load inline certificate file\n"
				+ ">FATAL:Some other trouble\n"
				+ ">STATE:1,EXITING,auth-failure,,\n");
		String fail = R.string.fail + ":";
		assertEquals(fail + RuntimeEnvironment.getApplication().getString(R.string.cafail), next(mSteps));
		assertEquals(fail + RuntimeEnvironment.getApplication().getString(R.string.keyfail), next(mSteps));
		assertEquals(fail + RuntimeEnvironment.getApplication().getString(R.string.certfail), next(mSteps));
		// EXITING counts as a refused login.
		assertEquals(fail + RuntimeEnvironment.getApplication().getString(R.string.username_password), next(mSteps));
		// The step is followed by the FAIL state with an empty message.
		assertEquals("LAB:" + ThreadManagement.FAIL + ":", next(mStates));
	}
}
