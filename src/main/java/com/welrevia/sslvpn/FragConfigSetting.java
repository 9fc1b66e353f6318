/*
 * Shows a settings dialog for one VPN configuration and writes each choice straight into the
 * VpnConfig taken from the fragment arguments. onCreateView binds two spinners to the config's
 * address and port lists and wires three switches: random server choice, saving credentials and
 * remote gateway. Every listener changes mConfig at once. Turning on credential saving opens a
 * FragInputAuth dialog on top of this one. The config is written out in onDismiss, which may first
 * fill empty credentials from the file at mConfig.mPath, and which then removes this fragment.
 */
package com.welrevia.sslvpn;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

public class FragConfigSetting extends DialogFragment {
    /**
     * Config being edited. It is set in onCreateView and shared by every listener and by
     * onDismiss, so onDismiss relies on onCreateView having run.
     */
    private VpnConfig mConfig;
    private static final String PARAM = "PARAM";

    /**
     * Stores the config under PARAM as a Serializable, so it travels in the arguments Bundle and
     * is read back in onCreateView instead of being held in a field set here.
     */
    public static FragConfigSetting newInstance(VpnConfig config) {
        FragConfigSetting f = new FragConfigSetting();
        Bundle args = new Bundle();
        args.putSerializable(PARAM, config);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every edit below targets the object read here. Changes from this dialog reach storage
        // through WriteToFile in onDismiss.
        mConfig = (VpnConfig) getArguments().getSerializable(PARAM);
        getDialog().setTitle(R.string.setting);
        View v = inflater.inflate(R.layout.setting_config, container, false);

        final Spinner spinAddress = (Spinner) v.findViewById(R.id.spinAddress);
        final Spinner spinPort = (Spinner) v.findViewById(R.id.spinPort);
        final Switch checkRandom = (Switch) v.findViewById(R.id.swRandom);
        final Switch swSaveup = (Switch) v.findViewById(R.id.swSaveup);
        final Switch swRemoteGateway = (Switch) v.findViewById(R.id.swRemotegateway);

        // The adapter lists mConfig.mMultipleIp directly, so position i in the spinner is element
        // i of that list, which the listener copies into mServerNameSelect.
        ArrayAdapter<String> adapterIp = new ArrayAdapter<String>(
                getActivity(), R.layout.setting_spinner, mConfig.mMultipleIp);
        adapterIp.setDropDownViewResource(R.layout.setting_spinner_drop_down);
        spinAddress.setAdapter(adapterIp);
        spinAddress
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {
                        mConfig.mServerNameSelect = mConfig.mMultipleIp
                                .get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        // Preselects the saved server. If mServerNameSelect is not in the list, indexOf yields -1
        // and that value is passed to setSelection as is.
        spinAddress.setSelection(mConfig.mMultipleIp
                .indexOf(mConfig.mServerNameSelect));
        // While random mode is on, the manual address choice is greyed out. The checkRandom
        // listener toggles this later.
        if (mConfig.mIsRandom) {
            spinAddress.setEnabled(false);
        }

        ArrayAdapter<String> adapterPort = new ArrayAdapter<String>(
                getActivity(), R.layout.setting_spinner, mConfig.mMultiplePort);
        adapterPort.setDropDownViewResource(R.layout.setting_spinner_drop_down);
        spinPort.setAdapter(adapterPort);
        spinPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                mConfig.mServerPortSelect = mConfig.mMultiplePort.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Same preselection for the port. A port missing from mMultiplePort gives -1 here too.
        spinPort.setSelection(mConfig.mMultiplePort
                .indexOf(mConfig.mServerPortSelect));
        if (mConfig.mIsRandom) {
            spinPort.setEnabled(false);
        }

        // Restores the saved state before the listener is attached, so setting the initial value
        // does not run the listener.
        checkRandom.setChecked(mConfig.mIsRandom);
        // Random mode and the manual spinners exclude each other. Checking disables both spinners
        // and unchecking re-enables them, with the flag kept in mIsRandom.
        checkRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinAddress.setEnabled(false);
                    spinPort.setEnabled(false);
                    mConfig.mIsRandom = true;
                } else {
                    spinAddress.setEnabled(true);
                    spinPort.setEnabled(true);
                    mConfig.mIsRandom = false;
                }
            }
        });

        swSaveup.setChecked(mConfig.mSaveUserPass);
        // Switching on shows FragInputAuth with canModify false, so its save checkbox is locked
        // there, and the dialog cannot be dismissed by back or outside touch. Switching off clears
        // username and password to empty strings.
        swSaveup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mConfig.mSaveUserPass = true;
                    // FragInputAuth's Cancel finds this dialog by the tag "FragConfigSetting" and
                    // unchecks swSaveup, which runs the off branch below.
                    FragInputAuth fia = FragInputAuth.newInstance(mConfig, false);
                    fia.setCancelable(false);
                    fia.show(getFragmentManager(), "InputAuthDlg");
                } else {
                    mConfig.mSaveUserPass = false;
                    mConfig.mUsername = "";
                    mConfig.mPassword = "";
                }
            }
        });

        swRemoteGateway.setChecked(mConfig.mRemoteGateway);
        // Mirrors isChecked into mRemoteGateway; nothing else reacts here.
        swRemoteGateway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mConfig.mRemoteGateway = true;
                } else {
                    mConfig.mRemoteGateway = false;
                }
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle runs before super.onCreate so the Holo dialog theme is in place before the
        // dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Saving was switched on but no credentials were entered: fall back to the stored ones
        if(mConfig.mSaveUserPass && mConfig.mUsername.isEmpty() && mConfig.mPassword.isEmpty()) {
            // mTemp is loaded from the saved file only when mPath is non-empty. Its credentials
            // and save flag are copied only if both username and password there are non-empty, so
            // a file with one empty field leaves mConfig unchanged.
            VpnConfig mTemp = new VpnConfig();
            if(!mConfig.mPath.isEmpty()) {
                mTemp.LoadFile(mConfig.mPath);
                if(!mTemp.mUsername.isEmpty() && !mTemp.mPassword.isEmpty()) {
                    mConfig.mUsername = mTemp.mUsername;
                    mConfig.mPassword = mTemp.mPassword;
                    mConfig.mSaveUserPass = mTemp.mSaveUserPass;
                }
            }
        }
        // Persists all changes from the dialog, whether or not credentials were restored above.
        mConfig.WriteToFile();

        // Removal goes through the fragment manager, so it is done only while the fragment is
        // still attached to an activity.
        if(getActivity()!=null){
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(FragConfigSetting.this).commit();
        }
    }
}
