package com.calvotro.microcam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.calvotro.microcam.R;
import com.calvotro.microcam.liveviewer.LiveView;
import com.calvotro.microcam.liveviewer.MySurfaceView;
import com.calvotro.microcam.liveviewer.RemoteSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: stands in for the Android system that opens the app, with Robolectric as its host.
 * With the system property microcam.url it opens RemoteSetup on that URL and prints what the
 * WebView loaded and the progress bar's state. Without it, it opens the launcher activity LiveView,
 * lets it run for microcam.seconds (3), writes what each split's surface last showed to
 * target/splits/split-N.png, prints each split's index and drawCount, and closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	@Test
	public void start() throws Exception {
		String url = System.getProperty("microcam.url", "");
		if (!url.isEmpty()) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteSetup.class)
					.putExtra(RemoteSetup.INTENT_KEY_URL, url);
			RemoteSetup setup = Robolectric.buildActivity(RemoteSetup.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			WebView web = setup.findViewById(R.id.WEB_VEIW);
			ProgressBar bar = setup.findViewById(R.id.WEB_VIEW_PROGRESS);
			System.out.println("loaded " + shadowOf(web).getLastLoadedUrl() + "; progress "
					+ bar.getProgress() + ", bar " + (bar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
			return;
		}
		ActivityController<LiveView> live = Robolectric.buildActivity(LiveView.class).setup();
		Thread.sleep(Long.getLong("microcam.seconds", 3) * 1000);
		File dir = new File("target/splits");
		dir.mkdirs();
		ViewGroup grid = (ViewGroup) ((ViewGroup) live.get().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < grid.getChildCount(); i++) {
			MySurfaceView split = (MySurfaceView) grid.getChildAt(i);
			Bitmap shown = ((ShadowScreenSurface) Shadow.extract(split)).getPosted();
			File png = new File(dir, "split-" + i + ".png");
			if (shown != null) {
				try (FileOutputStream out = new FileOutputStream(png)) {
					shown.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			System.out.println("split " + split.getIndex() + ": drawCount " + split.drawCount
					+ (shown != null ? ", shown in " + png : ", nothing shown"));
		}
		live.pause().stop().destroy();
	}
}
