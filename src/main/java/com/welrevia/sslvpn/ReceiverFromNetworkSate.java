package com.welrevia.sslvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows connectivity changes while a connection runs. Losing every network reports NET_CUT for
 * the alias, whose tab then stops the service; moving to another network asks minivpn to
 * reconnect. The broadcast is sticky, so its first delivery repeats the network the connection
 * started on and changes nothing.
 */
public class ReceiverFromNetworkSate extends BroadcastReceiver {

	private ThreadManagement mManagement;
	private VpnConfig mConfig;
	private String mNetwork;

	public ReceiverFromNetworkSate(ThreadManagement management, VpnConfig config) {
		mManagement = management;
		mConfig = config;
		mNetwork = describeNetwork(management.mContext);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String network = describeNetwork(context);
		if (network == null) {
			SSLVPN.updateStateString(mConfig.mAlias, ThreadManagement.NET_CUT, "", context);
		} else if (!network.equals(mNetwork)) {
			mNetwork = network;
			mManagement.reconnect();
		}
	}

	/** The connected network's type and name, or null when none is connected. */
	private static String describeNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return null;
		return info.getType() + "/" + info.getExtraInfo();
	}
}
