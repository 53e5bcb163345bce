package com.calvotro.microcam.stubs;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine, which Robolectric lacks. getZoomControls gives a plain View, and
 * loadUrl tells the registered clients what a page load tells them (onPageStarted,
 * onProgressChanged up to 100, onPageFinished), through Robolectric's own page-load callbacks,
 * posted to the main looper. No page is fetched or drawn.
 */
@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {

	@Implementation
	protected View getZoomControls() {
		return new View(realView.getContext());
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url);
	}
}
