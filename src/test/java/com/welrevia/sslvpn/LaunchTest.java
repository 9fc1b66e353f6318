package com.welrevia.sslvpn;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchOffersImportChooserWithoutTabs() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertNotNull(main.getFragmentManager().findFragmentByTag("SelImportDlg"));
		assertEquals(0, main.getActionBar().getTabCount());
	}
}
