/*
 * Stand-in for VpnService.Builder under Robolectric, whose own addAddress fails with
 * NoSuchMethodError: a Robolectric shadow that keeps the interface's address, routes, DNS
 * servers, MTU and session, and whose establish() describes the interface in a scratch file and
 * hands out that file's descriptor in place of the tun device this machine does not give an app.
 */
package com.welrevia.sslvpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	@RealObject
	private VpnService.Builder mReal;
	private String mAddress;
	private final List<String> mRoutes = new ArrayList<>();
	private final List<String> mDnsServers = new ArrayList<>();
	private int mMtu;
	private String mSession;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		mAddress = address + "/" + prefixLength;
		return mReal;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		mRoutes.add(address + "/" + prefixLength);
		return mReal;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		mDnsServers.add(address);
		return mReal;
	}

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		mMtu = mtu;
		return mReal;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		mSession = session;
		return mReal;
	}

	/** Like Android, an interface needs an address; otherwise the descriptor stands in for tun. */
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		if (mAddress == null)
			throw new IllegalArgumentException("no address for the interface");
		File tun = File.createTempFile("tun-" + mSession + "-", ".dev");
		tun.deleteOnExit();
		try (FileWriter writer = new FileWriter(tun)) {
			writer.write("address " + mAddress + "\nmtu " + mMtu + "\nroutes " + mRoutes + "\ndns " + mDnsServers + "\n");
		}
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
