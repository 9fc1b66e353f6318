/*
 * Shows a list of sources for adding a configuration and opens the matching dialog. Items come
 * from the add_config_from string array, and the clicked index picks the branch in
 * doSelImportClick: 0 adds a non-cancelable FragConfigAddFragmentFromWeb that receives the configs
 * path, and 1 adds FragConfigAddFragmentFromSD.
 */
package com.welrevia.sslvpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class FragSelImport extends DialogFragment{
	
	private static final String PARAM = "PATH";

    private String mPathOfConfigs;

    public static FragSelImport newInstance(String path) {
        FragSelImport f = new FragSelImport();
        Bundle args = new Bundle();
        args.putString(PARAM, path);
        f.setArguments(args);
        return f;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    return new AlertDialog.Builder(getActivity())
	    	.setTitle(R.string.add_config_from)
	        .setItems(R.array.add_config_from, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The path is read on click, so mPathOfConfigs is set before doSelImportClick
                    // uses it.
                    mPathOfConfigs = getArguments().getString(PARAM);
                    doSelImportClick(which);
                }
            })
	        .create();
	}

    private void doSelImportClick(int which)
    {
        // Any other index adds nothing. The list dialog dismisses itself after an item is clicked.
        switch (which){
            case 0:
                FragConfigAddFragmentFromWeb fcaffw = FragConfigAddFragmentFromWeb.newInstance(mPathOfConfigs);
                fcaffw.setCancelable(false);
                getFragmentManager().beginTransaction().add(fcaffw, "ConfigAddFragmentFromWeb").commit();
                break;
            case 1:
                FragConfigAddFragmentFromSD fcaffsd = FragConfigAddFragmentFromSD.newInstance();
                getFragmentManager().beginTransaction().add(fcaffsd, "ConfigAddFragmentFromSD").commit();
                break;
        }
    }
}
