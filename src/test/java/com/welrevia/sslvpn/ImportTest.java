/*
 * Robolectric tests for adding profiles from external storage, through naming, and from a web
 * gateway. ShadowPostingWebView stands in for the gateway dialog's WebView, so a test can read the
 * posted URL and body and play the page's part. Every test starts Main afresh, and most reach an
 * import path through the chooser it shows. A fragment's views are looked up by its tag each time,
 * so a fragment that has closed fails the lookup.
 */
package com.welrevia.sslvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class ImportTest {
	private ActivityController<Main> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private static AlertDialog dialog(Main main, String tag) {
		// The fragment must be showing under that tag; otherwise the lookup gives null and the
		// chained call throws.
		return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static View view(Main main, String tag, int id) {
		return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
	}

	/** Chooses where to import from in the chooser that Main offers at its first start. */
	private Main choose(int from) {
		controller = Flow.start();
		Main main = controller.get();
		// Item 1 of the chooser imports from storage and item 0 from a gateway, as the tests below
		// use them.
		shadowOf(dialog(main, "SelImportDlg")).clickOnItem(from);
		Flow.idle();
		return main;
	}

	@Test
	public void storageImportAddsTheTickedProfiles() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		Flow.write(new File(storage, "Download/branch.ovpn"), Flow.OVPN);
		// This copy's remote line has no port; the test expects it to be listed but not to be
		// named or saved.
		Flow.write(new File(storage, "broken.ovpn"), Flow.OVPN.replace("127.0.0.1 4443", "127.0.0.1"));
		Main main = choose(1);
		AlertDialog list = dialog(main, "ConfigAddFragmentFromSD");
		// Both files are listed, in sorted path order: Download/branch.ovpn comes first because
		// uppercase 'D' sorts before 'b'.
		assertArrayEquals(new CharSequence[] {"branch.ovpn", "broken.ovpn"}, shadowOf(list).getItems());
		shadowOf(list).clickOnItem(0);
		shadowOf(list).clickOnItem(1);
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.idle();

		// Only the valid profile is named; OK adds its tab and file.
		assertEquals("BRANCH", ((EditText) view(main, "FragConfigNaming", R.id.config_alias)).getText().toString());
		view(main, "FragConfigNaming", R.id.btnOK).performClick();
		Flow.idle();
		assertNull(main.getFragmentManager().findFragmentByTag("FragConfigNaming"));
		assertEquals("BRANCH", main.getActionBar().getTabAt(0).getText());
		// The configs directory holds the saved profiles; exactly one file means only BRANCH was
		// kept.
		String[] files = main.getDir("configs", 0).list();
		assertEquals(1, files.length);
		assertEquals("BRANCH", new VpnConfig(main.getDir("configs", 0) + "/" + files[0], false).mAlias);
	}

	@Test
	public void storageImportSaysWhenNothingIsFound() {
		Main main = choose(1);
		// With no .ovpn file in storage, the dialog carries only the not-found message.
		assertEquals(main.getString(R.string.no_config_found), shadowOf(dialog(main, "ConfigAddFragmentFromSD")).getMessage());
	}

	@Test
	public void namingRefusesADuplicateAlias() throws Exception {
		controller = Flow.start();
		Main main = controller.get();
		Flow.addProfile(main, "BRANCH", Flow.OVPN);
		VpnConfig second = new VpnConfig(Flow.write(new File(main.getCacheDir(), "branch2.ovpn"), Flow.OVPN).getPath(), true);
		main.cbAddConfig(new java.util.Vector<>(java.util.Collections.singletonList(second)));
		Flow.idle();
		EditText alias = (EditText) view(main, "FragConfigNaming", R.id.config_alias);
		Button ok = (Button) view(main, "FragConfigNaming", R.id.btnOK);
		alias.setText("branch");
		// "branch" matches the existing BRANCH when case is ignored, so OK is disabled.
		assertFalse(ok.isEnabled());
		alias.setText("branch 2");
		// The space is dropped as it is typed, so "branch 2" becomes "branch2", which is free, and
		// OK is enabled again.
		assertEquals("branch2", alias.getText().toString());
		assertTrue(ok.isEnabled());
		ok.performClick();
		Flow.idle();
		// The new profile is saved upper-cased and its tab, the second one, becomes the selected
		// tab.
		assertEquals("BRANCH2", main.getActionBar().getTabAt(1).getText());
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void gatewayImportPostsTheLoginAndNamesTheProfile() throws Exception {
		Main main = choose(0);
		String tag = "ConfigAddFragmentFromWeb";
		EditText server = (EditText) view(main, tag, R.id.edtServerAddress);
		EditText port = (EditText) view(main, tag, R.id.edtServerPort);
		Button ok = (Button) view(main, tag, R.id.btnOK);
		assertEquals(View.VISIBLE, server.getVisibility());
		// The port field starts at 443.
		assertEquals("443", port.getText().toString());
		server.setText("127.0.0.1");
		((EditText) view(main, tag, R.id.username)).setText("tester");
		// OK stays disabled until the server, username and password are all filled in.
		assertFalse(ok.isEnabled());
		((EditText) view(main, tag, R.id.password)).setText("secret");
		assertTrue(ok.isEnabled());
		port.setText("99999999999");
		// The port keeps only its first four digits: "99999999999" becomes "9999" and "84430"
		// becomes "8443".
		assertEquals("9999", port.getText().toString());
		port.setText("84430");
		assertEquals("8443", port.getText().toString());

		ok.performClick();
		WebView web = (WebView) view(main, tag, R.id.webView1);
		ShadowPostingWebView browser = Shadow.extract(web);
		// The URL is built from the server and port fields, and the body is form-encoded with the
		// login flag, the type and the credentials.
		assertEquals("https://127.0.0.1:8443/Program/Sslvpn/login_get_sslvpn_file.php", browser.postedUrl);
		assertEquals("login=true&type=android&user_id=tester&user_pw=secret", browser.postedData);

		answer(main, Flow.OVPN);
		// A page that carries a profile closes the gateway dialog and opens naming with FROMWEB as
		// the alias.
		assertNull(main.getFragmentManager().findFragmentByTag(tag));
		assertEquals("FROMWEB", ((EditText) view(main, "FragConfigNaming", R.id.config_alias)).getText().toString());
		view(main, "FragConfigNaming", R.id.btnOK).performClick();
		Flow.idle();
		String[] files = main.getDir("configs", 0).list();
		assertEquals(1, files.length);
		VpnConfig saved = new VpnConfig(main.getDir("configs", 0) + "/" + files[0], false);
		// The save box was left as it started, so the login entered at the gateway is stored with
		// the profile.
		assertTrue(saved.mSaveUserPass);
		assertEquals("tester", saved.mUsername);
		assertEquals("secret", saved.mPassword);
	}

	/** The browser's part: the page loads, and its script hands the page to HtmlViewer. */
	private static void answer(Main main, String body) throws Exception {
		WebView web = (WebView) view(main, "ConfigAddFragmentFromWeb", R.id.webView1);
		ShadowPostingWebView browser = Shadow.extract(web);
		// answer first finishes the page load, then calls the HtmlViewer interface the way the
		// page's script would.
		browser.getWebViewClient().onPageFinished(web, browser.postedUrl);
		Object viewer = browser.getJavascriptInterface("HtmlViewer");
		Method showHTML = viewer.getClass().getMethod("showHTML", String.class);
		// setAccessible lets reflection reach showHTML even when the viewer's class is not public.
		showHTML.setAccessible(true);
		showHTML.invoke(viewer, "<head></head><body>" + body + "</body>");
		Flow.idle();
	}

	@Test
	public void gatewayRetryWithoutSavingKeepsNoLogin() throws Exception {
		Main main = choose(0);
		String tag = "ConfigAddFragmentFromWeb";
		((EditText) view(main, tag, R.id.edtServerAddress)).setText("127.0.0.1");
		((EditText) view(main, tag, R.id.username)).setText("tester");
		((EditText) view(main, tag, R.id.password)).setText("secret");
		view(main, tag, R.id.btnOK).performClick();
		answer(main, "no profile here");
		// A page without a profile leaves the gateway dialog open for another try.
		assertNotNull(main.getFragmentManager().findFragmentByTag(tag));

		((CheckBox) view(main, tag, R.id.checksaveuserpass)).setChecked(false);
		((EditText) view(main, tag, R.id.password)).setText("secret");
		view(main, tag, R.id.btnOK).performClick();
		answer(main, Flow.OVPN);
		view(main, "FragConfigNaming", R.id.btnOK).performClick();
		Flow.idle();
		VpnConfig saved = new VpnConfig(main.getDir("configs", 0) + "/" + main.getDir("configs", 0).list()[0], false);
		assertFalse(saved.mSaveUserPass);
		// With saving off, the stored profile keeps no login: its username is empty.
		assertEquals("", saved.mUsername);
	}

	@Test
	public void gatewayErrorsMarkTheFields() throws Exception {
		Main main = choose(0);
		String tag = "ConfigAddFragmentFromWeb";
		EditText server = (EditText) view(main, tag, R.id.edtServerAddress);
		server.setText("127.0.0.1");
		((EditText) view(main, tag, R.id.username)).setText("tester");
		((EditText) view(main, tag, R.id.password)).setText("wrong");
		view(main, tag, R.id.btnOK).performClick();
		WebView web = (WebView) view(main, tag, R.id.webView1);
		// A load error marks the server field red and leaves it enabled, so it can be corrected.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", null);
		assertEquals(Color.RED, server.getCurrentTextColor());
		assertTrue(server.isEnabled());

		view(main, tag, R.id.btnOK).performClick();
		// Pressing OK again resets the server field's colour to black.
		assertEquals(Color.BLACK, server.getCurrentTextColor());
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		// JsResult is built through reflection with a receiver whose methods all return null, only
		// so that onJsAlert can be called.
		JsResult result = (JsResult) JsResult.class.getConstructor(receiver).newInstance(
				Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (proxy, method, args) -> null));
		// The page's "login failed" alert marks the password field red.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "login failed", result);
		assertEquals(Color.RED, ((EditText) view(main, tag, R.id.password)).getCurrentTextColor());
	}
}
