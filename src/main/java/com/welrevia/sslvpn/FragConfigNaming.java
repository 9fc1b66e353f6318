/*
 * Shows a dialog that asks for an alias for a new VPN configuration passed in through the
 * arguments, shows its path, and hands the configuration back to the host activity. The host's
 * duplicate check runs when the dialog is shown and again on each edit; OK is enabled only for a
 * non-empty alias that the host reports as unused. Whitespace, dots and slashes are stripped as
 * the user types, and the alias is stored upper-cased.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FragConfigNaming extends DialogFragment {
    private static final String PARAM = "PARAM";
    /**
     * Read from the arguments in onCreateView; OK writes the chosen alias into this same object
     * before passing it on.
     */
    private VpnConfig mConfig;

    FragConfigNamingCallback mCallback;

    public static FragConfigNaming newInstance(VpnConfig vc) {
        FragConfigNaming frag = new FragConfigNaming();

        Bundle args = new Bundle();
        // The configuration travels as a Serializable in the arguments bundle.
        args.putSerializable(PARAM, vc);
        frag.setArguments(args);
        return frag;
    }

    // Container Activity must implement this interface
    public interface FragConfigNamingCallback {
        void cbAddNewConfig(VpnConfig vc);

        /**
         * A null return means no configuration uses the alias yet.
         */
        VpnConfig cbCheckAliasNameDuplicate(String alias);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            mCallback = (FragConfigNamingCallback) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Receive VpnConfig object from caller
        mConfig = (VpnConfig) getArguments().getSerializable(PARAM);

        // Set title for this dialog
        getDialog().setTitle(R.string.check_config_tab_name);

        // Create views according to xml
        View v = inflater.inflate(R.layout.add_config_name, container, false);

        final TextView config_path = (TextView) v.findViewById(R.id.config_path);
        final EditText config_alias = (EditText) v.findViewById(R.id.config_alias);
        Button btnOk = (Button) v.findViewById(R.id.btnOK);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        config_path.setText(mConfig.mPath);
        config_alias.setText(mConfig.mAlias);
        config_alias.requestFocus();

        // Verify Alias name toggle button onShow and onTextChanged
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Checks the prefilled alias once the dialog is visible, so OK starts in the right
                // state; here the text is passed as shown, without upper-casing.
                VpnConfig vc = mCallback.cbCheckAliasNameDuplicate(config_alias.getText().toString());
                if (vc == null && config_alias.length() > 0)
                    btnOk.setEnabled(true);
                else
                    btnOk.setEnabled(false);
            }
        });

        config_alias.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Upper-cases before the lookup because OK stores aliases upper-cased, e.g. typing
                // vpn1 checks VPN1.
                VpnConfig vc = mCallback.cbCheckAliasNameDuplicate(s.toString().toUpperCase());
                if (vc == null && s.length() > 0)
                    btnOk.setEnabled(true);
                else
                    btnOk.setEnabled(false);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every whitespace character, dot and slash, e.g. "my.vpn/1 " becomes
                // "myvpn1"; setText runs both callbacks again, so the duplicate check sees the
                // cleaned text.
                String value_trimmed = s.toString().trim().replaceAll("\\s", "").replaceAll("\\.", "").replaceAll("\\/", "");
                if (!s.toString().equals(value_trimmed)) {
                    config_alias.setText(value_trimmed);
                    config_alias.setSelection(value_trimmed.length());  //Prevent cursor jump to last character.
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-cased here to match the lookup in onTextChanged.
                mConfig.mAlias = config_alias.getText().toString().toUpperCase();
                mCallback.cbAddNewConfig(mConfig);
                // The host gets the configuration before the dialog removes itself.
                getFragmentManager().beginTransaction().remove(FragConfigNaming.this).commit();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().remove(FragConfigNaming.this).commit();
            }
        });

        return v;
    }

}
