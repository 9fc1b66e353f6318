/*
 * Tests what the main activity does at launch and from its menu, driving it under Robolectric
 * through the controller that Flow.start returns. Each test keeps its current controller in the
 * shared field so tearDown can pause, stop and destroy whichever activity is live; a test that
 * restarts destroys the old activity first and stores the new controller. The version check is
 * exercised by leaving a cached engine file and an older stored version name, then starting again.
 */
package com.welrevia.sslvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private ActivityController<Main> controller;

	@After
	public void tearDown() {
		// Every test must assign controller before it ends, because this dereferences it.
		controller.pause().stop().destroy();
	}

	@Test
	public void launchOffersImportChooserWithoutTabs() {
		controller = Flow.start();
		Main main = controller.get();
		// A fresh launch shows the import chooser, tagged "SelImportDlg", and adds no action-bar
		// tabs.
		assertNotNull(main.getFragmentManager().findFragmentByTag("SelImportDlg"));
		assertEquals(0, main.getActionBar().getTabCount());
	}

	@Test
	public void menuOpensItsActions() {
		controller = Flow.start();
		Main main = controller.get();
		// The launch chooser is removed first, so finding one again after the add-config click
		// proves that click opened it; commit is asynchronous, hence the idle before the menu
		// click.
		main.getFragmentManager().beginTransaction().remove(main.getFragmentManager().findFragmentByTag("SelImportDlg")).commit();
		Flow.idle();
		shadowOf(main).clickMenuItem(R.id.action_add_config);
		Flow.idle();
		assertNotNull(main.getFragmentManager().findFragmentByTag("SelImportDlg"));

		shadowOf(main).clickMenuItem(R.id.action_get_mac);
		// The get-MAC item shows the device address in an alert; under this environment the
		// address is 02:00:00:00:00:00.
		assertEquals("02:00:00:00:00:00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// With no tab there is nothing to remove.
		ShadowAlertDialog.reset();
		// ShadowAlertDialog was just reset, so a null latest dialog proves the remove item opened
		// no confirmation.
		shadowOf(main).clickMenuItem(R.id.action_remove_config);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(main).clickMenuItem(R.id.action_about);
		// The about item starts AboutActivity; the test builds it from that same intent and reads
		// its single text view, the app name and version name joined by a newline.
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("SSLVPN\nVersion 1.0", text.getText().toString());
	}

	@Test
	public void newVersionDeletesTheCachedEngine() throws Exception {
		controller = Flow.start();
		// The file is named VpnConfig.PIEMINIVPN in the cache folder, so the start-up version
		// check can find it.
		File engine = Flow.write(new File(controller.get().getCacheDir(), VpnConfig.PIEMINIVPN), "old engine");
		controller.pause().stop().destroy();
		controller = Flow.start();
		assertTrue("the same version keeps it", engine.exists());
		// Storing "0.9" as VERSIONNAME makes the next start see a version change: that start
		// deletes the cached engine and stores the current name, "1.0".
		controller.get().getSharedPreferences("VersionPrefs", 0).edit().putString("VERSIONNAME", "0.9").commit();
		controller.pause().stop().destroy();
		controller = Flow.start();
		assertFalse(engine.exists());
		assertEquals("1.0", controller.get().getSharedPreferences("VersionPrefs", 0).getString("VERSIONNAME", null));
	}
}
