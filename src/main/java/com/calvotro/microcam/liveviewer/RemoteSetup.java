/*
 * Opens the web page named by the REMOTE_URL intent extra in a WebView with JavaScript enabled.
 * The activity closes at once if the extra is missing. A progress bar follows the loading progress
 * and is shown while a page loads and hidden when it finishes.
 */
package com.calvotro.microcam.liveviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calvotro.microcam.R;

public class RemoteSetup extends Activity {

	private WebView webview;
	private String url = "";
	private ProgressBar progressBar;
	public static final String INTENT_KEY_URL = "REMOTE_URL";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotesetup);
		
		// This local variable shadows the url field, which stays empty.
		String url = getIntent().getStringExtra(INTENT_KEY_URL);
		
		Log.i("remote_set", "INTENT_REMOTE_URL : "+url);
		
		if (url == null) {
			finish();
			// The return stops onCreate from setting up views after finish.
			return;
		}
		
		webview = findViewById(R.id.WEB_VEIW);
		progressBar = findViewById(R.id.WEB_VIEW_PROGRESS);

		// Hides the WebView's built-in zoom buttons.
		webview.getZoomControls().setVisibility(View.GONE);
		
		webview.setWebChromeClient(new SmartWebViewChromeClient());
		webview.setWebViewClient(new SmartWebViewClient());

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.loadUrl(url);
	}
	
	private class SmartWebViewChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
		}
	}
	
	/**
	 * Shows the bar again at every page start, so navigating inside the WebView also shows
	 * progress.
	 */
	private class SmartWebViewClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
}
