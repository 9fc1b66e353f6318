package com.welrevia.sslvpn;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView with postUrl kept, so a test can see what the app posts. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
	String postedUrl;
	String postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = new String(postData);
	}
}
