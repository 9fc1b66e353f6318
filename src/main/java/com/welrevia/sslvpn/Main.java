/*
 * The activity shows one action-bar tab per saved VPN profile and keeps each profile's ID in
 * mConfigIDs in tab order. That list is written to shared preferences on pause and read back in
 * onCreate, which rebuilds the tabs from files in the private configs directory. Import callbacks
 * reach cbAddConfig, which gives each config a unique random ID and opens a naming fragment;
 * cbAddNewConfig later writes the file and adds the tab. Connecting starts in cbInputAuth, which
 * makes this activity the log sink and runs AsyncTaskConnecting, and onActivityResult then ends
 * that task or starts the service thread. newLog appends each log line to a file per alias and per
 * connection.
 */
package com.welrevia.sslvpn;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

public class Main extends Activity implements FragConfigAddFragmentFromWeb.ConfigAddFragmentFromWebCallback,
											  FragConfigAddFragmentFromSD.ConfigAddFragmentFromSDCallback, FragConfigRename.FragConfigRenameCallback,
											  FragConfigNaming.FragConfigNamingCallback, FragTabContent.FragTabContentCallback,
											  FragInputAuth.InputAuthDlgCallback, SSLVPN.LogListener{

	/**
	 * LAUNCH_VPN_SERVICE and START_VPN_PROFILE are the request codes matched in onActivityResult
	 * below.
	 */
	public final static int REQUEST_SELCONFIG = 125;
	public final static int REQUEST_WEBCONFIG = 126;
	public final static int LAUNCH_VPN_SERVICE = 127;
	public final static int START_VPN_PROFILE = 128;

	private ActionBar mBar;
	private String mPathOfConfigs ;
	private SharedPreferences mSettings;
	private final static String SharedPrefencesFile = "SPFILE";
	private final static String TabList = "TABLIST";
	private final static String TABINDEX = "TABINDEX"; 
	public  final static String CONFIGFILE = "configfile";	
	private final static String VersionInfo = "VersionPrefs";
	private final static String SSLVPNVERSIONCODE = "VERSIONCODE";
	private final static String SSLVPNVERSIONNAME = "VERSIONNAME";
	private final static String CONFIGS = "configs";
	private final static String LOGS    = "logs";
	public  String mPathOfLogs;
	/**
	 * IDs of loaded profiles in tab order; each ID is also the profile's file name under
	 * mPathOfConfigs, which lets cbCheckAliasNameDuplicate reload a config from it.
	 */
	private LinkedList<String> mConfigIDs = new LinkedList<String>();
	private AsyncTaskConnecting conn_Task;

	private final static String TAG = "A:MainActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_main);
		mBar = getActionBar();

		// getDir creates the directory when it is missing, so both paths exist before any tab or
		// log file uses them.
		mPathOfConfigs = this.getDir(CONFIGS, MODE_PRIVATE).getPath();
		mPathOfLogs = this.getDir(LOGS, MODE_PRIVATE).getPath();

		try
		{
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(),0);
			// getLongVersionCode exists only from API 28 (P); older releases read the int
			// versionCode field.
			long versioncode = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
				versioncode = pinfo.getLongVersionCode();
			else
				versioncode = pinfo.versionCode;

			String versionName = pinfo.versionName;
			SharedPreferences ver_Settings = getSharedPreferences(VersionInfo, MODE_PRIVATE);
			long oldversioncode = ver_Settings.getLong(SSLVPNVERSIONCODE, -1);
			String oldversionName = ver_Settings.getString(SSLVPNVERSIONNAME, null);
			// On first run the stored values are -1 and null, so this branch always runs then;
			// after that it runs only when the version code or name changes, calling
			// VpnConfig.DeleteMinivpnInCache and recording the new pair.
			if (versioncode !=  oldversioncode || !versionName.equals(oldversionName) )
			{
				VpnConfig.DeleteMinivpnInCache(getApplicationContext());
				ver_Settings.edit().putLong(SSLVPNVERSIONCODE, versioncode).putString(SSLVPNVERSIONNAME, versionName).commit();
			}
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			Log.e(TAG, "Got Exception: "+ex.getLocalizedMessage());
		}

		mSettings = getSharedPreferences(SharedPrefencesFile, MODE_PRIVATE);
		restoreTabs(mSettings.getString(TabList, null));
		int index = mSettings.getInt(TABINDEX, 0);
		// Index 0 is already selected once tabs are added, so only a later index is applied, and
		// only if that tab still exists.
		if (index > 0 && mBar.getTabCount() > index)
			mBar.selectTab(mBar.getTabAt(index));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The ID list is saved in LinkedList.toString form, for example "[123, 456]", which
		// restoreTabs parses back; with no tabs the whole preference file is cleared, so the next
		// onCreate reads a null list and opens the import dialog.
		if (!mConfigIDs.isEmpty())
		{
			int tabindex = mBar.getSelectedNavigationIndex();
			SharedPreferences.Editor mEditor = mSettings.edit();
			mEditor.putString(TabList, mConfigIDs.toString()).putInt(TABINDEX, tabindex);
			mEditor.commit();
		}
		else
		{
			SharedPreferences.Editor mEditor = mSettings.edit();
			mEditor.clear();
			mEditor.commit();
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both outcomes of this request dismiss the connecting task's dialog and cancel the task;
		// this relies on conn_Task having been set by cbInputAuth.
		if (requestCode == LAUNCH_VPN_SERVICE)
		{
			switch (resultCode)
			{
			case RESULT_OK:
				conn_Task.mDlg.dismiss();
				conn_Task.cancel(true);
				break;
			case RESULT_CANCELED:
				conn_Task.mDlg.dismiss();
				conn_Task.cancel(true);
				break;
			default:
				break;
			}
		}
		else if (requestCode == START_VPN_PROFILE)
		{
			if (resultCode==RESULT_OK)
			{
				// The config is found by the selected tab's alias, and ThreadStartService runs on
				// a new thread rather than on the UI thread.
				VpnConfig config = this.cbCheckAliasNameDuplicate(mBar.getSelectedTab().getText().toString());
				ThreadStartService mTask = new ThreadStartService(this, config);
				Thread starterthread = new Thread(mTask, "ThreadStartService");
				starterthread.start();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				conn_Task.mDlg.dismiss();
				conn_Task.cancel(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar, menu);
		mBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mBar.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP);
		return true;
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_config:
		{
			DialogFragment frag = FragSelImport.newInstance(mPathOfConfigs);
			frag.show(getFragmentManager(), "SelImportDlg");
			break;
		}
		case R.id.action_get_mac:
		{
			// When the manager, the connection info or the reported address is missing or empty, a
			// fixed zero address is shown instead.
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			String macid = null;
			if (wm != null)
			{
				WifiInfo wifiinfo = wm.getConnectionInfo();
				if (wifiinfo != null)
					macid=wifiinfo.getMacAddress();
			}
			else 
				macid=null;
			if (macid == null || macid.length() == 0)
				macid="00:00:00:00:00:00";
			
    		AlertDialog mDlg = new AlertDialog.Builder(this)
    		.setMessage(macid)
    		.create();
    		mDlg.show();
    		break;
		}
		case R.id.action_remove_config:
		{
			final ActionBar.Tab mTab = mBar.getSelectedTab();
			if (mTab == null)
				break;
			
			// the profile that is currently connected cannot be removed
			String alias = ServiceSSLVPN.checkconnection();
			// A match with the selected tab's text shows an error dialog and leaves the profile in
			// place.
			if (alias != null && alias.equals(mTab.getText().toString()))
			{
	    		AlertDialog mDlg = new AlertDialog.Builder(this)
	    		.setTitle(R.string.error)
	    		.setMessage(R.string.remove_config_warning)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
	            	})
	        	.create();
	    		mDlg.show();
	    		break;
			}
			
			// Null means no loaded ID maps to this tab's alias, and then nothing is removed.
			final VpnConfig tmpConfig = this.cbCheckAliasNameDuplicate(mTab.getText().toString());
			if (tmpConfig == null)
				break;

			LayoutInflater inflater = LayoutInflater.from(this);
			View delLayout = inflater.inflate(R.layout.delete_config, null);
			AlertDialog mDlg = new AlertDialog.Builder(this)
    		.setView(delLayout)
    		.setMessage(R.string.clear_config)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog alert = (AlertDialog)dialog;
				CheckBox mCheckBox = (CheckBox)alert.findViewById(R.id.chkDeletlog);
				// Files inside the alias's log directory are deleted first because File.delete
				// does not remove a non-empty directory.
				if (mCheckBox.isChecked())
				{
					File configlog_dir = new File(mPathOfLogs +"/" + tmpConfig.mAlias);
					File[] filelist = configlog_dir.listFiles();
					if (filelist != null)
					{
						for (File subfile : filelist)
							subfile.delete();
					}
					configlog_dir.delete();
				}
				File configfile = new File(tmpConfig.mPath);
				configfile.delete();
				// remove tab
				mBar.removeTab(mTab);
				// Dropping the ID here keeps the next onPause from saving the removed profile.
				mConfigIDs.remove(tmpConfig.mID);
				return;
			}
            	})
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    			}
                	})
        	.create();
    		mDlg.show();
    		break;
		}
		case R.id.action_about:
			Intent about_intent = new Intent(this, AboutActivity.class);
			startActivity(about_intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void newLog(VpnConfig config, String log) {
		// The path is logs/<alias>/<connect start time>.<id>, so each connection attempt of a
		// profile gets its own file; a createNewFile failure is only logged, and the append below
		// still runs.
		File logfile = new File(mPathOfLogs +"/" + config.mAlias + "/" + config.mConnectStartTime + "." + config.mID);
		if (!logfile.exists())
		{
			try {
				logfile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Got Exception:"+e.getLocalizedMessage());
			}
		}
		try {
			// FileWriter opens in append mode, so each call adds exactly one line, already
			// prefixed with its level by SSLVPN.logMessage.
			BufferedWriter bfWriter = new BufferedWriter(new FileWriter(logfile, true));
			bfWriter.append(log);
			bfWriter.newLine();
			bfWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "Got Exception:"+e.getLocalizedMessage());
		}
	}
	
	private void restoreTabs(String savedList)
	{
		if (savedList != null)
		{
			// For "[111, 222]", stripping the brackets gives "111, 222" and splitting on ", "
			// gives {"111","222"}; "[]" yields one empty element, which the isEmpty check skips.
			// IDs whose file fails to load are not put back into mConfigIDs, so they drop out at the
			// next save.
			String[] mTabList = savedList.replace("[","").replace("]","").split(", ");
			for (String  mTab: mTabList)
				if (!mTab.isEmpty()) {
					VpnConfig mConfig = new VpnConfig();
					if (mConfig.LoadFile(mPathOfConfigs + "/" + mTab))
					{
						FragTabContent mFrag = FragTabContent.newInstance(mConfig, mPathOfLogs );
						mBar.addTab(mBar.newTab().setText(mConfig.mAlias).setTabListener(new ListenerAliasTab(this, mFrag)));
						mConfigIDs.addLast(mConfig.mID);
					}
				}
		} else {
			// A null list means nothing was saved (first start, or onPause cleared the
			// preferences), so the import dialog is offered.
			DialogFragment frag = FragSelImport.newInstance(mPathOfConfigs);
			frag.show(getFragmentManager(), "SelImportDlg");
		}
	}
	
	private void allocateID(final Vector<VpnConfig> configlist)
	{
		for (VpnConfig mConfig: configlist) {
			// The random ID falls in 0 to 1000000000 and is redrawn until no loaded profile uses
			// it.
			do {
				mConfig.mID = String.valueOf(Math.round(Math.random()*1000000000));
			} while (mConfigIDs.contains(mConfig.mID));

			// Nothing is saved here; one non-cancelable naming fragment opens per config, and
			// writing the file and adding the tab happen in cbAddNewConfig.
			FragConfigNaming mFrag = FragConfigNaming.newInstance(mConfig);
			mFrag.setCancelable(false);
			getFragmentManager().beginTransaction().add(mFrag, "FragConfigNaming").commit();
		}
	}
	
	@Override
	public void cbAddConfig(final Vector<VpnConfig> configlist) {
		// The work is posted to the UI thread because allocateID commits fragment transactions.
		runOnUiThread(new Runnable(){
			public void run(){
				allocateID(configlist);
			}
		});
	}
	
	@Override
	public VpnConfig cbCheckAliasNameDuplicate(String aliasname)
	{
		// Every call rereads each loaded profile's file from disk, and the first alias match wins.
		for (String fpath : mConfigIDs) {
			VpnConfig mConf = new VpnConfig(mPathOfConfigs+"/"+fpath, false);
			if (mConf.mAlias.equals(aliasname))
				return mConf;
		}
		return null;
	}

	@Override
	public void cbAddNewConfig(VpnConfig mConfig) {
		// The ID doubles as the file name, which matches how restoreTabs and
		// cbCheckAliasNameDuplicate build paths.
		mConfig.mPath = mPathOfConfigs + "/" + mConfig.mID;
		mConfig.WriteToFile();
		
		FragTabContent mFrag = FragTabContent.newInstance(mConfig, mPathOfLogs );
		ActionBar.Tab mTab = mBar.newTab().setText(mConfig.mAlias).setTabListener(new ListenerAliasTab(this, mFrag));
		mBar.addTab(mTab);
		
		// ActionBar selects the first tab added on its own, so only later tabs need an explicit
		// selection.
		if (mBar.getTabCount() > 1)
			mBar.selectTab(mTab);
		mConfigIDs.add(mConfig.mID);
	}
	
	@Override
	public void cbRenameDir(VpnConfig mConfig, String newAlias) {
		// The log directory is renamed with the alias because log paths are built from the alias.
		// The selected tab is then relabelled, which assumes the renamed config belongs to that
		// tab.
		File AliasDir = new File(mPathOfLogs + "/" + mConfig.mAlias );
		if (AliasDir.exists())
			AliasDir.renameTo(new File(mPathOfLogs + "/" + newAlias ));
		mBar.getSelectedTab().setText(newAlias);
		mConfig.mAlias = newAlias;
		mConfig.WriteToFile();
	}

	@Override
	public void cbInputAuth(VpnConfig pConfig) {
		// addLogListener clears earlier listeners, so this activity becomes the only log receiver;
		// conn_Task is kept because onActivityResult dismisses its dialog and cancels it.
		SSLVPN.addLogListener(this);
		
		conn_Task = new AsyncTaskConnecting(this, pConfig);
		conn_Task.execute();
	}
}
