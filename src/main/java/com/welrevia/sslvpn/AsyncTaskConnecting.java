package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.AsyncTask;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Starts a connection for one profile: stamps its start time into the file the service rereads,
 * asks for the VPN consent and shows each connecting step in mDlg. Success ends the task through
 * Main.onActivityResult(LAUNCH_VPN_SERVICE, RESULT_OK); a failure stays on screen until the user
 * closes it, which ends the task with RESULT_CANCELED.
 */
public class AsyncTaskConnecting extends AsyncTask<Void, Void, Intent> implements SSLVPN.ConnectingStepListener {

	public AlertDialog mDlg;
	private Main mMain;
	private VpnConfig mConfig;

	public AsyncTaskConnecting(Main main, VpnConfig config) {
		mMain = main;
		mConfig = config;
	}

	@Override
	protected void onPreExecute() {
		mConfig.mConnectStartTime = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		mConfig.WriteToFile();
		mDlg = new AlertDialog.Builder(mMain)
				.setTitle(mConfig.mAlias)
				.setMessage(R.string.connecting)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mMain.onActivityResult(Main.LAUNCH_VPN_SERVICE, Activity.RESULT_CANCELED, null);
					}
				})
				.create();
		mDlg.show();
		// The close button appears only once a step has failed.
		mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
		SSLVPN.addConnectingStepListener(this);
	}

	@Override
	protected Intent doInBackground(Void... params) {
		return VpnService.prepare(mMain);
	}

	@Override
	protected void onPostExecute(Intent consent) {
		if (consent != null)
			mMain.startActivityForResult(consent, Main.START_VPN_PROFILE);
		else
			mMain.onActivityResult(Main.START_VPN_PROFILE, Activity.RESULT_OK, null);
	}

	@Override
	public void updateConnectingStep(String aliasname, final int step, final String message) {
		mMain.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String text = mMain.getString(step);
				if (message != null && !message.isEmpty())
					text += " " + message;
				mDlg.setMessage(text);
				if (step == R.string.success) {
					mMain.onActivityResult(Main.LAUNCH_VPN_SERVICE, Activity.RESULT_OK, null);
				} else if (step == R.string.fail) {
					mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
