/*
 * Receives broadcasts for one running connection and turns them into state updates through SSLVPN.
 * An ISCONNECTED extra equal to this config's ID reports SUCCESS for its alias. Any other ID
 * reports NOT_ENABLE for the MYALIAS extra's alias, if that extra is present. An ACTION extra of
 * "BREAK" reports FAIL and then stops the connection via ThreadManagement.stopSSLVPN.
 */
package com.welrevia.sslvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverFromActivity extends BroadcastReceiver {

	private ThreadManagement mManagement;
	private VpnConfig mConfig;
	
	public ReceiverFromActivity(ThreadManagement management, VpnConfig config) {
		mManagement = management;
		mConfig = config;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String isconnected = intent.getStringExtra("ISCONNECTED");
		if (isconnected != null)
		{
			if (isconnected.equals(mConfig.mID))
			{
				SSLVPN.updateStateString(mConfig.mAlias, ThreadManagement.SUCCESS, "", mManagement.mContext);
			} else {
				String myalias = intent.getStringExtra("MYALIAS");
				if (myalias != null)
					SSLVPN.updateStateString(myalias, ThreadManagement.NOT_ENABLE, "", mManagement.mContext);
			}
		}
		
		String action = intent.getStringExtra("ACTION");
		if (action != null)
		{
			if (action.equals("BREAK"))
			{
				SSLVPN.updateStateString(mConfig.mAlias, ThreadManagement.FAIL, "", mManagement.mContext);
				mManagement.stopSSLVPN();
			}
		}
	}
}
