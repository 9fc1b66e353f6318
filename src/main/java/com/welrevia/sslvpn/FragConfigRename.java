/*
 * Shows a dialog that lets the user pick a new alias for an existing VPN configuration and asks
 * the host activity to rename it. It shows the current alias and prefills it for editing. OK is
 * enabled only for a non-empty, upper-cased name the host reports as unused. Input is cleaned of
 * whitespace, dots and slashes on each edit, and Cancel just removes the dialog.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FragConfigRename extends DialogFragment {
    private static final String PARAM = "PARAM";
    /**
     * Read from the arguments in onCreateView and passed unchanged to the host together with the
     * new name.
     */
    private VpnConfig mConfig;

    FragConfigRenameCallback mCallback;

    public static FragConfigRename newInstance(VpnConfig vc) {
        FragConfigRename frag = new FragConfigRename();

        Bundle args = new Bundle();
        args.putSerializable(PARAM, vc);
        frag.setArguments(args);
        return frag;
    }

    // Container Activity must implement this interface
    public interface FragConfigRenameCallback {
        /**
         * Receives the configuration and the new alias, already upper-cased.
         */
        void cbRenameDir(VpnConfig vc, String new_dir);
        /**
         * A null return means no configuration uses the alias.
         */
        VpnConfig cbCheckAliasNameDuplicate(String alias);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            mCallback = (FragConfigRenameCallback) activity;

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

        // Create views according to xml
        View v = inflater.inflate(R.layout.add_config_rename, container, false);

        final TextView orig_name = (TextView) v.findViewById(R.id.orig_name);
        final EditText new_name = (EditText) v.findViewById(R.id.new_name);
        Button btnOk = (Button) v.findViewById(R.id.btnOK);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        orig_name.setText(mConfig.mAlias);
        new_name.setText(mConfig.mAlias);
        new_name.requestFocus();
        // Starts off even though the field is prefilled, since the watcher is added after setText;
        // OK can turn on only after an edit, and going back to the current alias turns it on only
        // if the host reports that alias unused.
        btnOk.setEnabled(false);

        new_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().length() > 0) { //Avoid enabling OK button when the EditText is cleared.
                    // Upper-cased before the lookup to match how the new name is passed on, e.g.
                    // typing office checks OFFICE.
                    VpnConfig vc = mCallback.cbCheckAliasNameDuplicate(s.toString().toUpperCase());
                    if (vc == null)
                        btnOk.setEnabled(true);
                    else
                        btnOk.setEnabled(false);
                }
                else
                    btnOk.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every whitespace character, dot and slash, e.g. "a.b c" becomes "abc";
                // setText runs onTextChanged again, so OK reflects the cleaned name.
                String value_trimmed = s.toString().trim().replaceAll("\\s", "").replaceAll("\\.", "").replaceAll("\\/", "");
                if (!s.toString().equals(value_trimmed)) {
                    new_name.setText(value_trimmed);
                    new_name.setSelection(value_trimmed.length());  //Prevent cursor jump to last character.
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host performs the rename; the dialog removes itself right after, without
                // waiting for a result.
                mCallback.cbRenameDir(mConfig, new_name.getText().toString().toUpperCase());
                getFragmentManager().beginTransaction().remove(FragConfigRename.this).commit();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().remove(FragConfigRename.this).commit();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only calls the parent; it adds no work of its own.
        super.onActivityCreated(savedInstanceState);
    }

}
