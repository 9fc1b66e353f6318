/*
 * Runs the VPN as an Android VpnService. Each start command loads the config named by the intent's
 * path extra and shuts down any earlier session. It then starts ThreadVPN on its own thread and
 * attaches a ThreadManagement reader to the local management socket. That manager passes
 * interface, route and DNS data back through setLocalIP, addRoute and addDNS, and openTun uses
 * those values to build the tun interface. The static mManager and mConfig are shared with the
 * receivers and with checkconnection, and onDestroy clears them.
 */
package com.welrevia.sslvpn;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class ServiceSSLVPN extends VpnService {

    /**
     * Set by setLocalIP and reset to null by openTun, so each tun build needs a fresh setLocalIP
     * call first.
     */
    private CIDRIP mLocalIP = null;
	/**
	 * Static so a later start command and checkconnection can reach the running manager; it is set
	 * only when a management socket connects and is nulled in onDestroy.
	 */
	public static ThreadManagement mManager;
	private static VpnConfig mConfig;
	private ThreadVPN mVpnThread;
	private Thread mServiceThread;
	private Thread mManagerThread;
	private ReceiverFromNetworkSate mReceiverNetworkState;
	private ReceiverFromActivity mReceiverActivity;
	
	/**
	 * Routes and DNS servers gathered between tun builds; openTun empties both after adding them
	 * to the builder.
	 */
	private Vector<CIDRIP> mRoutes = new Vector<CIDRIP>();
	private Vector<String> mDnslist = new Vector<String>();
	private int mMtu;
	private String path;
	private static final String TAG = "S:ServiceSSLVPN";
	
	@Override
	public void onRevoke() {
		// Nulled so that the onDestroy reached through stopSelf skips interrupting the VPN thread
		// and relies on the SIGINT instead.
		mServiceThread=null;
		mManager.managmentCommand("signal SIGINT\n");
		stopSelf();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ConnectivityManager connectivity=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo=connectivity.getActiveNetworkInfo();
		// The extra's key is the package name plus ".path"; its value is the config path handed to
		// VpnConfig.
		this.path=intent.getStringExtra(getPackageName()+".path");		
		ServiceSSLVPN.mConfig=new VpnConfig(this.path,false);
		// With no active network the failure is reported and the service stops without starting
		// any thread.
		if(mNetworkInfo==null) { 
			SSLVPN.updateConnectingStepString(ServiceSSLVPN.mConfig.mAlias,R.string.fail,R.string.no_network, this);
			this.stopSelf();
		} else {
			// Each earlier session is shut down in steps, and each step is followed by a
			// one-second pause before the next one starts.
			if(ServiceSSLVPN.mManager!=null) {
				ServiceSSLVPN.mManager.stopSSLVPN();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
			if (mServiceThread != null) {
				mServiceThread.interrupt();
				try {
					Thread.sleep(1000);
				}catch (InterruptedException e) {
					Log.e(ServiceSSLVPN.TAG, "Got InterruptedException: " + e.getLocalizedMessage());
				}
			}
			// Stop a minivpn instance that may still be listening on the management socket
			LocalSocket mManagmentToOpenVPN = openManagmentInterface(1);
			if(mManagmentToOpenVPN!=null) {
				// This manager is used only to send SIGINT to the old listener; it is never
				// started as a thread.
				new ThreadManagement(mConfig,mManagmentToOpenVPN,this).managmentCommand("signal SIGINT\n");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e(ServiceSSLVPN.TAG, "Got InterruptedException:" + e.getLocalizedMessage());
				}
				try {
					mManagmentToOpenVPN.close();
				} catch (IOException e) {
					Log.e(ServiceSSLVPN.TAG, "Got IOException:" + e.getLocalizedMessage());
				}
			}
			this.mVpnThread=new ThreadVPN(this,mConfig);
			this.mServiceThread=new Thread(mVpnThread,"SSLVPNServiceThread");
			this.mServiceThread.start();
			// Open managment socket to minivpn
			mManagmentToOpenVPN = openManagmentInterface(8);
			// Only a connected socket gets a manager thread and receivers, and registerReceivers
			// depends on mManager having just been assigned.
			if (mManagmentToOpenVPN != null ) {
				ServiceSSLVPN.mManager=new ThreadManagement(mConfig,mManagmentToOpenVPN,this);
				mManagerThread=new Thread(ServiceSSLVPN.mManager,"SSLVPNMgmtThread");
				mManagerThread.start();
				this.registerReceivers();
			}
		}
		return Service.START_NOT_STICKY;//if the service is killed, the system will NOT re-create it
	}
	
	@Override
	public void onDestroy() {
		Log.v("ServiceSSLVPN", "onDestroy");
		// The file is reloaded first, so the write starts from its current content with only
		// mIsConnected changed.
		mConfig.ReloadFile();
		mConfig.mIsConnected=false;
		mConfig.WriteToFile();
		if(mManager!=null) mManager.managmentCommand("signal SIGINT\n");
		if(this.mServiceThread!=null) this.mServiceThread.interrupt();
		if(mReceiverNetworkState!=null) this.unregisterReceiver(mReceiverNetworkState);
		if(mReceiverActivity!=null) this.unregisterReceiver(mReceiverActivity);
		ServiceSSLVPN.mManager=null;
		ServiceSSLVPN.mConfig=null;
	}
	
	/**
	 * Builds the tun interface from the values gathered since the last build. It returns null when
	 * no local IP is set or establish throws. A rejected DNS server or route is logged and
	 * skipped, and the build goes on.
	 */
	public ParcelFileDescriptor openTun() {
		Builder builder = new Builder();
		if(mLocalIP==null) return null;
		builder.addAddress(mLocalIP.mIp, mLocalIP.len);
		builder.setSession(mConfig.mAlias);
		for(Iterator<String> i=mDnslist.iterator(); i.hasNext();) {
			try {
				builder.addDnsServer(i.next());
			} catch (IllegalArgumentException ex) {
				Log.e(TAG,"Got IllegalArgumentException-1:"+ex.getLocalizedMessage());
			}
		}
		builder.setMtu(mMtu);
		for(Iterator<CIDRIP> i=mRoutes.iterator(); i.hasNext();) {
			CIDRIP v=i.next();
			try {
				builder.addRoute(v.mIp, v.len);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG,"Got IllegalArgumentException-2:"+ex.getLocalizedMessage());
			}
		}
		// State is cleared before establish, so a second call without a new setLocalIP returns
		// null even if this build fails.
		mLocalIP = null;
		mRoutes.clear();
		mDnslist.clear();
		ParcelFileDescriptor pfd = null;
		try {
			pfd=builder.establish();
		} catch ( Exception ex) {
			Log.e(TAG,"Got Exception: Builder establish()"+ex.getLocalizedMessage());
		}
		return pfd;
	}
	
	public void addDNS(String dns) {
		mDnslist.add(dns);
	}
	
	public void addRoute(String dest, String mask) {
		CIDRIP route = new CIDRIP(dest, mask);
		route.normalise();
		mRoutes.add(route);
	}
	
	public void setLocalIP(String local, String netmask, int mtu, String mode) {
		mLocalIP = new CIDRIP(local, netmask);
		mMtu = mtu;
		// Swap netmask in P-t-P mode
		if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
			long netint = CIDRIP.getInt(netmask);
			if (Math.abs(netint - mLocalIP.getInt()) == 1) {
				if (mode.equals("net30"))
					mLocalIP.len = 30;
				else
					mLocalIP.len = 31;
			}
		}
	}

	/**
	 * Each failed connect waits 300 ms, so 8 tries wait up to about 2.4 s in all. The loop ends as
	 * soon as the socket is connected; null is returned when no try connects.
	 */
	private LocalSocket openManagmentInterface(int tries) {
		String socketname = (getCacheDir().getAbsolutePath() + "/" + VpnConfig.MGMTSOCKET);
		LocalSocket mSocket = new LocalSocket();
		while ((tries > 0) && (!mSocket.isConnected())) {
			tries--;
			try {
				mSocket.connect(new LocalSocketAddress(socketname, LocalSocketAddress.Namespace.FILESYSTEM));
				// continue re-tests isConnected, so a successful connect ends the loop without
				// sleeping.
				continue;
			} catch (IOException ex) {
				try {
					Thread.sleep(300L);
				} catch (InterruptedException ie) {
					Log.e(TAG, "Got InterruptedException:" + ie.getLocalizedMessage());
				}
			}
		}
		return mSocket.isConnected() ? mSocket : null;
	}
	
	/**
	 * Returns the config alias only while both statics are set, that is after a manager was
	 * created and before onDestroy; otherwise null.
	 */
	public static String checkconnection() {
		return (mManager != null) && (mConfig != null) ? mConfig.mAlias : null;
	}
	
	/**
	 * Must run after mManager is assigned, since both receivers are given the current static
	 * manager and config. Receivers of an earlier start are unregistered first.
	 */
	void registerReceivers() {
		if(mReceiverNetworkState!=null) this.unregisterReceiver(mReceiverNetworkState);
		if(mReceiverActivity!=null) this.unregisterReceiver(mReceiverActivity);
		IntentFilter ifNetworkChanged=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiverNetworkState=new ReceiverFromNetworkSate(mManager,mConfig);
        this.registerReceiver(mReceiverNetworkState,ifNetworkChanged);
    	
    	IntentFilter ifActivity=new IntentFilter(SSLVPN.RECEIVER_FROM_ACTIVITY);
    	mReceiverActivity=new ReceiverFromActivity(mManager,mConfig);
        this.registerReceiver(mReceiverActivity,ifActivity);
	}
	
}
