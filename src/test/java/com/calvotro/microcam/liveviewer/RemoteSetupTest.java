/*
 * Opens RemoteSetup with its URL in the INTENT_KEY_URL extra under Robolectric. ShadowWebEngine's
 * loadUrl posts page-load callbacks, so after setup the progress bar shows the finished load, and
 * a direct onPageStarted brings it back. A null URL, or no extras at all, makes the activity
 * finish.
 */
package com.calvotro.microcam.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.calvotro.microcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSetupTest {

	private RemoteSetup open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteSetup.class)
				.putExtra(RemoteSetup.INTENT_KEY_URL, url);
		return Robolectric.buildActivity(RemoteSetup.class, intent).setup().get();
	}

	@Test
	public void loadsTheUrlWithJavaScriptAndTheBarFollowsTheLoad() {
		RemoteSetup setup = open("http://localhost/setup.html");
		WebView web = setup.findViewById(R.id.WEB_VEIW);
		ProgressBar bar = setup.findViewById(R.id.WEB_VIEW_PROGRESS);

		assertEquals("http://localhost/setup.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The posted callbacks ran during setup, taking progress to 100 and hiding the bar.
		assertEquals(100, bar.getProgress());
		assertEquals(View.GONE, bar.getVisibility());

		shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/next.html", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void finishesWithoutAUrlAndLoadsNothing() {
		RemoteSetup setup = open(null);
		ProgressBar bar = setup.findViewById(R.id.WEB_VIEW_PROGRESS);
		assertTrue(setup.isFinishing());
		// Progress still at 0 shows that no load callbacks ran.
		assertEquals(0, bar.getProgress());

		Intent noExtras = new Intent(RuntimeEnvironment.getApplication(), RemoteSetup.class);
		// An intent with no extras at all also finishes the activity.
		assertTrue(Robolectric.buildActivity(RemoteSetup.class, noExtras).setup().get().isFinishing());
	}
}
