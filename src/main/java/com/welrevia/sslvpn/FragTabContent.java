/*
 * Shows and controls one VPN configuration inside an action bar tab. While started, it receives
 * state updates through SSLVPN and, on start, broadcasts its config's ID and alias. The play
 * button either asks the running service to break the connection or, when not connected, gets
 * credentials through FragInputAuth or hands the config straight to the activity callback.
 * updateState keeps only updates for this alias and switches the play, details, address and rate
 * views. Connection status is kept in the config file, which is reloaded before each decision and
 * written after each change.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public class FragTabContent extends Fragment implements SSLVPN.StateListener {

	/**
	 * Set in onCreateView from the arguments. ListenerAliasTab reads its mIsConnected and passes
	 * it to the rename dialog.
	 */
	public VpnConfig mConfig;
	private Button btnDetails;
	private ImageButton btnPlay;
	private TextView uprate;
	private TextView downrate;
	private TextView localip;

    /**
     * Root folder for logs. Each config gets a subfolder named by its alias.
     */
    public String mPathOfLogs;
	
    private FragTabContentCallback mCallback;

    public static FragTabContent newInstance(VpnConfig config, String logPath) {
        FragTabContent ftc = new FragTabContent();
        Bundle args = new Bundle();
        args.putSerializable("VPNCONFIG", config);
        args.putString("LOGPATH", logPath);
        ftc.setArguments(args);
        return ftc;
    }

    /**
     * Implemented by the host activity. Called when credentials are already saved.
     */
    interface FragTabContentCallback {
        public void cbInputAuth(VpnConfig config);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (FragTabContentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

	/**
	 * Reads the path from the arguments rather than mConfig, so it works before onCreateView.
	 * ListenerAliasTab uses it as this fragment's tag.
	 */
	public String getConfigPath() {
		return ((VpnConfig)getArguments().get("VPNCONFIG")).mPath;
	}
	
	@Override
	public void onResume() {
		// Reloads so that a status written while the tab was paused is shown. Only the
		// disconnected case resets the views here.
		mConfig.ReloadFile();
		if(!mConfig.mIsConnected) {
			localip.setText("");
			uprate.setText("");
			downrate.setText("");
			btnPlay.setImageResource(R.drawable.play);
			btnDetails.setEnabled(false);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		// Registered for updates only between onStart and onStop.
		SSLVPN.addSpeedListener(this);
		Intent intent = new Intent(SSLVPN.RECEIVER_FROM_ACTIVITY);
		intent.putExtra("ISCONNECTED", mConfig.mID);
        intent.putExtra("MYALIAS", mConfig.mAlias);
		getActivity().sendBroadcast(intent);
		super.onStart();
	}

	@Override
	public void onStop() {
        SSLVPN.removeSpeedListener(this);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.actionbar_tab_content, container, false);

		mConfig = (VpnConfig)getArguments().get("VPNCONFIG");
        mPathOfLogs = getArguments().getString("LOGPATH");
		localip = (TextView) rootView.findViewById(R.id.edt_local_ip);
		ImageButton btnSetting = (ImageButton) rootView.findViewById(R.id.btnSetting);
		ImageButton btnLog = (ImageButton) rootView.findViewById(R.id.btnLog);
		btnDetails = (Button) rootView.findViewById(R.id.btnInfo);
		btnPlay = (ImageButton) rootView.findViewById(R.id.btnPlay);
		uprate = (TextView) rootView.findViewById(R.id.up_num);
		downrate = (TextView) rootView.findViewById(R.id.down_num);

        // There are three cases. Connected with a manager shows stop and the local IP.
        // Disconnected while some manager exists disables and dims play. Without a manager, the
        // layout defaults stay.
        if(mConfig.mIsConnected && ServiceSSLVPN.mManager != null) {
            btnPlay.setImageResource(R.drawable.stop);
            btnDetails.setEnabled(true);
            localip.setText(mConfig.mInfo.mLocalIP.mIp);
        }
        else if(!mConfig.mIsConnected && ServiceSSLVPN.mManager != null) {
            btnPlay.setEnabled(false);
            btnPlay.setAlpha(50);
        }

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads first so the branch below uses the status on file.
				mConfig.ReloadFile();

                // mkdir creates only this last folder, so mPathOfLogs must already exist.
                File logDir = new File(mPathOfLogs + "/" + mConfig.mAlias);
                if(!logDir.exists())
                {
                    logDir.mkdir();
                }

				// Connected with a live manager: the service is asked by broadcast to break the
				// link, and the views change later in updateState.
				if(mConfig.mIsConnected && ServiceSSLVPN.mManager != null) {
					Intent intent = new Intent(SSLVPN.RECEIVER_FROM_ACTIVITY);
					intent.putExtra("ACTION", "BREAK");
					getActivity().sendBroadcast(intent);
				}
                else {
                    // The file says connected but no manager exists, so the flag is cleared and
                    // written before connecting again.
                    if(mConfig.mIsConnected) {
                        mConfig.ReloadFile();
                        mConfig.mIsConnected = false;
                        mConfig.WriteToFile();
                    }

					// Without saved credentials, they are blanked and asked for through
					// FragInputAuth; its OK then calls the activity because no settings dialog is
					// open. Otherwise the config goes to the activity at once.
					if(!mConfig.mSaveUserPass) {
						mConfig.mUsername = "";
						mConfig.mPassword = "";
                        FragInputAuth fia = FragInputAuth.newInstance(mConfig, true);
						fia.setCancelable(false);
                        fia.show(getActivity().getFragmentManager(), "InputAuthDlg");
					}
                    else {
                        mCallback.cbInputAuth(mConfig);
                    }
				}
			}
		});

		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mConfig.ReloadFile();
                // The tag must stay "FragConfigSetting", because FragInputAuth finds the settings
                // dialog by it.
                FragConfigSetting.newInstance(mConfig).show(getFragmentManager(), "FragConfigSetting");
			}
		});

		btnLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                File logDir = new File(mPathOfLogs + "/" + mConfig.mAlias);
                if(!logDir.exists())
                {
                    logDir.mkdir();
                }

				Intent intent = new Intent(getActivity(), LogExplorerActivity.class);
                intent.putExtra("ROOT_PATH", mPathOfLogs);
				// The log browser is rooted at mPathOfLogs and opens in this config's folder.
				intent.putExtra("START_PATH", mPathOfLogs + "/" + mConfig.mAlias);
				startActivity(intent);
			}
		});
		
		btnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = "";
				msg += "MTU = ";
				msg += String.valueOf(mConfig.mInfo.mMtu);
				msg += "\n";
				// MTU, DNS servers and routes come from mConfig.mInfo, so they are shown only
				// after a SUCCESS update. Before that the Details button is disabled.
				for(String dns: mConfig.mInfo.mDnslist) {
					msg += "DNS: ";
					msg += dns;
					msg += "\n";
				}

				msg += "Route: \n";
				for(String route: mConfig.mInfo.mRoutes) {
					msg += "\t";
					msg += route;

					if(route.startsWith("0.0.0.0"))
						msg += "[Remote Gateway]";

					msg += "\n";
				}
	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
	            alertDialogBuilder
		            .setMessage(msg)
		            .setCancelable(true);

	            alertDialogBuilder.show();
			}
		});
		return rootView;
	}

	@Override
	public void updateState(String alias_name, int state, String logmessage){
		// Views are changed only inside runOnUiThread, and nothing happens once the fragment has
		// no activity.
		final Activity activity = getActivity();
		
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
			@Override
				public void run() {
					// Updates for other aliases are ignored.
					if(alias_name.equals(mConfig.mAlias))
					{
						// SUCCESS marks connected. FAIL, NET_CUT and NOT_ENABLE mark disconnected
						// and stop the service. UPRATE and DOWNRATE carry the rate text.
						if(state == ThreadManagement.SUCCESS) {
							// Each status change reloads the config, sets the flag and writes it
							// back, so onResume and the play button see the current status.
							mConfig.ReloadFile();
							mConfig.mIsConnected = true;
							mConfig.WriteToFile();

							localip.setText(mConfig.mInfo.mLocalIP.mIp);

							btnPlay.setImageResource(R.drawable.stop);
							btnDetails.setEnabled(true);
						}
						else if(state == ThreadManagement.FAIL) {
							mConfig.ReloadFile();
							mConfig.mIsConnected = false;
							mConfig.WriteToFile();
							localip.setText("");
							uprate.setText("");
							downrate.setText("");

							btnPlay.setImageResource(R.drawable.play);
							btnDetails.setEnabled(false);
							// Only FAIL clears mManager. After NET_CUT and NOT_ENABLE the other tabs
							// still see a manager and keep their play buttons disabled.
							ServiceSSLVPN.mManager = null;
							getActivity().stopService(new Intent(getActivity(), ServiceSSLVPN.class));
						}
						else if(state == ThreadManagement.NET_CUT) {
							mConfig.ReloadFile();
							mConfig.mIsConnected = false;
							mConfig.WriteToFile();
							localip.setText("");
							uprate.setText("");
							downrate.setText("");

							btnPlay.setImageResource(R.drawable.play);
							btnDetails.setEnabled(false);

							getActivity().stopService(new Intent(getActivity(), ServiceSSLVPN.class));
						}
                        else if(state == ThreadManagement.NOT_ENABLE) {
                            mConfig.ReloadFile();
                            mConfig.mIsConnected = false;
                            mConfig.WriteToFile();
                            localip.setText("");
                            uprate.setText("");
                            downrate.setText("");

                            // NOT_ENABLE also leaves this tab's own play button disabled.
                            btnPlay.setEnabled(false);
                            btnPlay.setImageResource(R.drawable.play);
                            btnPlay.setAlpha(50);
                            btnDetails.setEnabled(false);

                            getActivity().stopService(new Intent(getActivity(), ServiceSSLVPN.class));
                        }
						else if(state == ThreadManagement.UPRATE) {
							// Rate updates only set the text; the config file is not touched.
							uprate.setText(logmessage);
						}
						else if(state == ThreadManagement.DOWNRATE) {
							downrate.setText(logmessage);
						}
					}
				}
			});
		}
	}
}
