/*
 * Tests rules that need no activity: VpnConfig's saved file, validity check, engine config and
 * escaping, ThreadManagement's size text, CIDRIP's prefix arithmetic and ServiceSSLVPN.setLocalIP.
 * profile() saves a fresh "HQ" profile on every call, so each test starts from the same file.
 */
package com.welrevia.sslvpn;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/** The rules of the profile file, the engine config, and the address arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static VpnConfig profile() throws Exception {
		return Flow.saveProfile(RuntimeEnvironment.getApplication().getFilesDir(), "HQ");
	}

	@Test
	public void profileFileKeepsEveryField() throws Exception {
		VpnConfig config = profile();
		config.mMultipleIp = Arrays.asList("127.0.0.1", "127.0.0.2");
		config.mPortRange = 3;
		config.mServerNameSelect = "127.0.0.2";
		config.mServerPortSelect = "4444";
		config.mIsRandom = false;
		config.mSaveUserPass = true;
		config.mUsername = "tester";
		config.mPassword = "secret";
		config.mRemoteGateway = false;
		config.WriteToFile();
		// The password is not stored as plain text in the file, yet reading the file back restores
		// "secret".
		assertFalse(new String(Files.readAllBytes(new File(config.mPath).toPath())).contains("secret"));

		VpnConfig saved = new VpnConfig(config.mPath, false);
		assertEquals("HQ", saved.mAlias);
		assertEquals(config.mID, saved.mID);
		assertEquals("127.0.0.1", saved.mServerName);
		assertEquals("4443", saved.mServerPort);
		assertEquals("127.0.0.2", saved.mServerNameSelect);
		assertEquals("4444", saved.mServerPortSelect);
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), saved.mMultipleIp);
		// The port range of 3 from base 4443 gives three ports.
		assertEquals(Arrays.asList("4443", "4444", "4445"), saved.mMultiplePort);
		assertFalse(saved.mIsRandom);
		assertTrue(saved.mSaveUserPass);
		assertEquals("tester", saved.mUsername);
		assertEquals("secret", saved.mPassword);
		assertFalse(saved.mRemoteGateway);
		// Inline certificate and key data are stored with the INLINE_TAG prefix.
		assertEquals(VpnConfig.INLINE_TAG + "CA-DATA\n", saved.mCaFile);
		assertEquals(VpnConfig.INLINE_TAG + "CERT-DATA\n", saved.mClientCertFile);
		assertEquals(VpnConfig.INLINE_TAG + "KEY-DATA\n", saved.mClientKeyFile);

		saved.mRemoteGateway = true;
		saved.WriteToFile();
		// ReloadFile refreshes an existing object from disk, picking up the gateway change written
		// through another object.
		config.ReloadFile();
		assertTrue(config.mRemoteGateway);
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), config.mMultipleIp);
	}

	@Test
	public void profileNeedsServerPortAndKeys() throws Exception {
		assertTrue(profile().isValid());
		// Each required field is emptied in turn on a fresh profile, and any single empty one
		// makes the profile invalid.
		for (String field : new String[] {"mServerName", "mServerPort", "mClientCertFile", "mClientKeyFile", "mCaFile"}) {
			VpnConfig config = profile();
			VpnConfig.class.getField(field).set(config, "");
			assertFalse(field, config.isValid());
		}
	}

	@Test
	public void engineConfigListsTheRemotes() throws Exception {
		VpnConfig config = profile();
		config.mMultipleIp = Arrays.asList("127.0.0.1", "127.0.0.2");
		config.mMultiplePort = Arrays.asList("443", "444");
		// In random mode, the management socket sits in the given folder, redirect-gateway is
		// present by default, and each address is paired with each port, address by address,
		// followed by remote-random.
		String random = config.getMinivpnConfig("/cache");
		assertTrue(random.startsWith("# Enables connection to GUI\nmanagement /cache/mgmtsocket unix\n"));
		assertTrue(random.contains(" redirect-gateway\n"));
		assertTrue(random.contains("remote 127.0.0.1 443\nremote 127.0.0.1 444\nremote 127.0.0.2 443\nremote 127.0.0.2 444\nremote-random\n"));
		assertTrue(random.contains("<ca>\nCA-DATA\n</ca>\n<key>\nKEY-DATA\n</key>\n<cert>\nCERT-DATA\n</cert>\n"));

		config.mMultipleIp = new Vector<>();
		for (int i = 1; i <= 9; i++)
			config.mMultipleIp.add("127.0.0." + i);
		config.mMultiplePort = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8");
		// 9 addresses times 8 ports give 64 remote lines; splitting on "\nremote 127" gives one
		// more piece than there are matches.
		assertEquals(64, config.getMinivpnConfig("/cache").split("\nremote 127").length - 1);

		config.mIsRandom = false;
		config.mRemoteGateway = false;
		config.mServerNameSelect = "127.0.0.9";
		config.mServerPortSelect = "8";
		// With random off, only the selected address and port are listed, followed by proto tcp.
		String fixed = config.getMinivpnConfig("/cache");
		assertTrue(fixed.contains("\nremote 127.0.0.9 8\nproto tcp\n"));
		assertFalse(fixed.contains("remote-random"));
		assertFalse(fixed.contains("redirect-gateway"));
	}

	@Test
	public void escapesAndSizes() {
		// A value without spaces is unchanged; otherwise it is quoted, with backslash, quote and
		// newline escaped; null stays null.
		assertEquals("plain", VpnConfig.EscapeChar("plain"));
		assertEquals("\"two words\"", VpnConfig.EscapeChar("two words"));
		assertEquals("\"a\\\\b\\\"c\\nd\"", VpnConfig.EscapeChar("a\\b\"c\nd"));
		assertNull(VpnConfig.EscapeChar(null));

		// Below one unit, plain bytes are printed, negatives included; otherwise one decimal,
		// padded: 1536/1024 = 1.5 KiB in binary, 1500/1000 = 1.5 kB in SI, and Long.MAX_VALUE is
		// about 8 EiB.
		assertEquals("1023 B", ThreadManagement.humanReadableByteCount(1023, false));
		assertEquals("-5 B", ThreadManagement.humanReadableByteCount(-5, false));
		assertEquals(" 1.5 KiB", ThreadManagement.humanReadableByteCount(1536, false));
		assertEquals(" 1.5 kB", ThreadManagement.humanReadableByteCount(1500, true));
		assertEquals(" 8.0 EiB", ThreadManagement.humanReadableByteCount(Long.MAX_VALUE, false));
	}

	@Test
	public void addressesAndPrefixes() {
		// len is the mask's prefix length.
		assertEquals(24, new CIDRIP("10.8.0.6", "255.255.255.0").len);
		assertEquals(0, new CIDRIP("0.0.0.0", "0.0.0.0").len);
		assertEquals(32, new CIDRIP("10.8.0.6", "255.255.255.255").len);
		// A mask that is not contiguous, such as a point-to-point peer, is a host address.
		assertEquals(32, new CIDRIP("10.8.0.6", "10.8.0.5").len);
		// Octets are packed high byte first: 10<<24 | 8<<16 | 0<<8 | 6.
		assertEquals(0x0A080006L, CIDRIP.getInt("10.8.0.6"));
		// The address is held as a long, so all ones is 4294967295 rather than -1.
		assertEquals(4294967295L, new CIDRIP("255.255.255.255", "255.255.255.255").getInt());

		CIDRIP route = new CIDRIP("192.168.10.77", "255.255.240.0");
		assertTrue(route.normalise());
		assertEquals("192.168.0.0/20", route.toString());
		assertFalse(route.normalise());
	}

	@Test
	public void pointToPointAddressesGetTheirPrefix() throws Exception {
		ServiceSSLVPN service = Robolectric.buildService(ServiceSSLVPN.class).create().get();
		Field local = ServiceSSLVPN.class.getDeclaredField("mLocalIP");
		local.setAccessible(true);
		String[][] cases = {
				{"10.8.0.6", "10.8.0.5", "net30", "30"},
				{"10.8.0.6", "10.8.0.7", "p2p", "31"},
				{"10.8.0.6", "10.8.0.9", "net30", "32"},
				{"10.8.0.6", "255.255.255.255", "net30", "32"},
				{"10.8.0.6", "255.255.255.0", "subnet", "24"}};
		for (String[] c : cases) {
			service.setLocalIP(c[0], c[1], 1500, c[2]);
			assertEquals(Arrays.toString(c), c[0] + "/" + c[3], local.get(service).toString());
		}
	}
}
