/*
 * The dialog is built when the fragment creates it, after a recursive walk of external storage has
 * collected the matching paths. The tick state lives in one array that both click listeners share,
 * and OK reads it back by index into the sorted path list. The activity is captured as the
 * callback at attach time, and the OK handler calls it once, with every accepted profile in a
 * single batch.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Lists the .ovpn files found in external storage; each file the user ticks is read as a profile
 * named after the file, and the valid ones go to the activity's cbAddConfig.
 */
public class FragConfigAddFragmentFromSD extends DialogFragment {
    private ConfigAddFragmentFromSDCallback mCallback;

    public static FragConfigAddFragmentFromSD newInstance() {
        return new FragConfigAddFragmentFromSD();
    }

    // Container Activity must implement this interface
    public interface ConfigAddFragmentFromSDCallback {
        void cbAddConfig(Vector<VpnConfig> vcs);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Rethrowing with the activity's name makes a host without cbAddConfig fail as soon as
            // it attaches, instead of at the later OK press.
            mCallback = (ConfigAddFragmentFromSDCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfigAddFragmentFromSDCallback");
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> paths = new ArrayList<>();
        findConfigs(Environment.getExternalStorageDirectory(), paths);
        // Full paths are sorted as plain strings, where uppercase sorts before lowercase. For
        // example, Download/branch.ovpn comes before broken.ovpn in the same root because 'D'
        // sorts before 'b'.
        Collections.sort(paths);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_config_from);
        // With nothing found, the dialog only carries a message and a plain OK, so the callback is
        // never reached.
        if (paths.isEmpty())
            return builder.setMessage(R.string.no_config_found)
                    .setPositiveButton(android.R.string.ok, null).create();

        String[] names = new String[paths.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = paths.get(i).substring(paths.get(i).lastIndexOf('/') + 1);
        // Every item starts unticked; the array is final so that the two anonymous listeners below
        // can share it.
        final boolean[] checked = new boolean[names.length];
        return builder
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Vector<VpnConfig> configs = new Vector<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (!checked[i])
                                continue;
                            // Files are read only here, at OK, and only the ticked ones.
                            VpnConfig vc = new VpnConfig(paths.get(i), true);
                            if (vc.isValid())
                                configs.add(vc);
                        }
                        // The host is called only when at least one ticked file gave a valid
                        // profile; it never receives an empty vector.
                        if (!configs.isEmpty())
                            mCallback.cbAddConfig(configs);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static void findConfigs(File dir, List<String> paths) {
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that cannot be listed, so such folders are skipped
        // without an error.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                findConfigs(file, paths);
            else if (file.getName().toLowerCase().endsWith(".ovpn"))
                paths.add(file.getPath());
        }
    }
}
