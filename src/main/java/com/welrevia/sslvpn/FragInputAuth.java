/*
 * Collects a username and password for a VpnConfig passed in the arguments, with a checkbox that
 * decides whether they are kept. The host activity must implement InputAuthDlgCallback, which
 * onAttach enforces by a cast. OK is enabled only while both fields are non-empty. Pressing it
 * stores the entries and checkbox into the config, writes it, and calls the activity only when no
 * FragConfigSetting dialog is present. Cancel writes the config with saving off and resets the
 * settings dialog's switch. Both buttons remove the dialog themselves.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

public class FragInputAuth extends DialogFragment {

    private VpnConfig mConfig;
    private static final String PARAM = "PARAM";
    /**
     * Whether the save checkbox may be changed. FragTabContent passes true and FragConfigSetting
     * passes false.
     */
    private static final String PARAM_CAN_MODIFY = "PARAM2";
    private boolean mCanModify = true;
    /**
     * Host activity, cast in onAttach. Only the OK button uses it.
     */
    private InputAuthDlgCallback mCallback;
    public interface InputAuthDlgCallback {
        void cbInputAuth(VpnConfig config);
    }

    public static FragInputAuth newInstance(VpnConfig config, boolean canModify) {
        FragInputAuth f = new FragInputAuth();
        Bundle args = new Bundle();
        args.putSerializable(PARAM, config);
        args.putBoolean(PARAM_CAN_MODIFY, canModify);
        f.setArguments(args);
        return f;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host that does not implement InputAuthDlgCallback fails here, and the rethrown
            // exception includes the activity's toString in its message.
            mCallback = (InputAuthDlgCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mConfig = (VpnConfig) getArguments().getSerializable(PARAM);
        // getBoolean gives false for a missing key, but newInstance always sets it.
        mCanModify = getArguments().getBoolean(PARAM_CAN_MODIFY);
        View v = inflater.inflate(R.layout.input_auth_user_pass, container, false);
        final EditText tvUser = (EditText) v.findViewById(R.id.username);
        final EditText tvPass = (EditText) v.findViewById(R.id.password);
        final CheckBox tvSave = (CheckBox) v.findViewById(R.id.checksaveuserpass);
        final Button btnOk = (Button) v.findViewById(R.id.btnOK);
        final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

        // Looked up once when the view is built. Non-null means the settings dialog is showing,
        // and OK and Cancel branch on that.
        final Fragment frag = getFragmentManager().findFragmentByTag("FragConfigSetting");

        tvUser.setText(mConfig.mUsername);
        tvPass.setText(mConfig.mPassword);
        tvSave.setChecked(mConfig.mSaveUserPass);
        tvSave.setEnabled(mCanModify);
        // OK starts disabled even when the fields are prefilled. The setText calls above run
        // before the watchers are attached, so the user must edit a field before OK can enable.
        btnOk.setEnabled(false);

        tvUser.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // Trims the username as it is typed, e.g. " bob " becomes "bob" with the cursor at
                // the end. setText re-enters this watcher, but the second pass finds the text
                // already trimmed and stops.
                String trimmed = s.toString().trim();
                if (!s.toString().equals(trimmed)) {
                    tvUser.setText(trimmed);
                    tvUser.setSelection(trimmed.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Both watchers apply the same rule: OK is enabled only when username and password
                // each have at least one character.
                if(tvUser.getText().length() != 0 && tvPass.getText().length() != 0) {
                    btnOk.setEnabled(true);
                }
                else {
                    btnOk.setEnabled(false);
                }
            }
        });

        tvPass.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                if(tvUser.getText().length() != 0 && tvPass.getText().length() != 0) {
                    btnOk.setEnabled(true);
                }
                else {
                    btnOk.setEnabled(false);
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0){
                // The password is stored as typed; only the username is trimmed.
                mConfig.mUsername = tvUser.getText().toString();
                mConfig.mPassword = tvPass.getText().toString();
                mConfig.mSaveUserPass = tvSave.isChecked();
                mConfig.WriteToFile();
                // The activity gets the config only when no settings dialog is open, as when
                // FragTabContent's play button showed this dialog.
                if(frag == null){
                    mCallback.cbInputAuth(mConfig);
                }
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(FragInputAuth.this).commit();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel turns saving off and writes the config, leaving username and password as
                // they were.
                mConfig.mSaveUserPass = false;
                mConfig.WriteToFile();
                if(frag != null) {
                    // Unchecking the settings switch runs its listener, which also clears username
                    // and password in that dialog's config.
                    Switch saveUserPwd = (Switch)frag.getView().findViewById(R.id.swSaveup);
                    saveUserPwd.setChecked(mConfig.mSaveUserPass);
                }
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(FragInputAuth.this).commit();
            }
        });
        return v;
    }
}
