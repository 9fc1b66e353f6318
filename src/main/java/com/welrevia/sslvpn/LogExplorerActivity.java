/*
 * Shows one folder at a time in a single ListView whose adapter is backed directly by mNames. Each
 * click resolves the tapped name against mCurrent and then goes up, enters a folder or opens a
 * file. Every folder change clears and refills mNames in place and notifies the adapter.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the connection logs: lists the current folder (START_PATH at first), opens subfolders,
 * goes up no higher than ROOT_PATH, and shows a chosen log file's text.
 */
public class LogExplorerActivity extends Activity {

	private final static String TAG = "A:LogExplorerActivity";
	private final static String UP = "..";

	private File mRoot;
	private File mCurrent;
	private final List<String> mNames = new ArrayList<>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ROOT_PATH is required here, because new File(null) throws NullPointerException;
		// START_PATH may be absent.
		mRoot = new File(getIntent().getStringExtra("ROOT_PATH"));
		String start = getIntent().getStringExtra("START_PATH");
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = mNames.get(position);
				// ".." is only ever added below the root, so repeated presses stop at mRoot.
				if (name.equals(UP))
					showFolder(mCurrent.getParentFile());
				else if (new File(mCurrent, name).isDirectory())
					showFolder(new File(mCurrent, name));
				else
					showLog(new File(mCurrent, name));
			}
		});
		setContentView(list);
		showFolder(start != null ? new File(start) : mRoot);
	}

	private void showFolder(File folder) {
		mCurrent = folder;
		// The root is titled with the logs string; any other folder shows its own name.
		setTitle(folder.equals(mRoot) ? getString(R.string.logs) : folder.getName());
		mNames.clear();
		// Roots are recognised with File.equals, which compares paths, so ".." is offered in every
		// folder except mRoot itself.
		if (!folder.equals(mRoot))
			mNames.add(UP);
		// list gives null for an unreadable folder, which then shows only "..", or nothing at the
		// root.
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			mNames.addAll(Arrays.asList(names));
		}
		// The adapter holds mNames itself, so this notification is enough to redraw; no new
		// adapter is needed.
		mAdapter.notifyDataSetChanged();
	}

	private void showLog(File logfile) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new FileReader(logfile))) {
			// Lines are rejoined with '\n' whatever their original endings were.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				text.append(line).append('\n');
		} catch (IOException e) {
			Log.e(TAG, "Got Exception:" + e.getLocalizedMessage());
			// On a read error the dialog still opens, showing any lines read so far followed by
			// the error message.
			text.append(e.getLocalizedMessage());
		}
		new AlertDialog.Builder(this).setTitle(logfile.getName()).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
