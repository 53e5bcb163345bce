/*
 * Lays out four MySurfaceView splits as a 2 x 2 grid in a FrameLayout, each placed by margins and
 * given its index. Click listeners write the static selected_split, and the options menu and back
 * key read it to choose the split they act on. Fullscreen hides the other three splits, sets
 * SelectedDeviceInfor.fullscreenMode and grows the chosen split to the whole screen. Back undoes
 * those steps only while that flag is set; otherwise it leaves as usual. Both statics outlive the
 * activity.
 */
package com.calvotro.microcam.liveviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.calvotro.microcam.R;

/**
 * The launcher activity: four MySurfaceView splits, view indexes 0 to 3, in a 2 x 2 grid. A tap
 * selects a split; the options menu shows the selected split in fullscreen or captures its frame.
 */
public class LiveView extends Activity {

	public static int selected_split = 0;
	private MySurfaceView[] splits = new MySurfaceView[4];
	private int splitWidth, splitHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display dis = getWindowManager().getDefaultDisplay();
		// These are integer halves: a 320 x 470 display gives 160 x 235 splits.
		splitWidth = dis.getWidth() / 2;
		splitHeight = dis.getHeight() / 2;

		FrameLayout grid = new FrameLayout(this);
		for (int i = 0; i < splits.length; i++) {
			final int idx = i;
			splits[i] = new MySurfaceView(this, splitWidth, splitHeight, i, false);
			splits[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected_split = idx;
				}
			});
			grid.addView(splits[i], splitParams(i, 1));
		}
		setContentView(grid);
	}

	// Split i at its place in the grid, or the whole screen with scale 2.
	private FrameLayout.LayoutParams splitParams(int i, int scale) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(splitWidth * scale, splitHeight * scale);
		if (scale == 1) {
			// The column comes from i % 2 and the row from i / 2, so i = 3 with 160 x 235 splits
			// gets margins (160, 235). Scale 2 keeps zero margins, so the view starts at the top
			// left.
			lp.leftMargin = (i % 2) * splitWidth;
			lp.topMargin = (i / 2) * splitHeight;
		}
		return lp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.liveview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MySurfaceView split = splits[selected_split];
		if (item.getItemId() == R.id.fullscreen) {
			for (MySurfaceView s : splits) {
				if (s != split)
					s.setVisibility(View.GONE);
			}
			SelectedDeviceInfor.fullscreenMode = true;
			split.setFullscreenflag(true);
			split.setSurfaceSize(splitWidth * 2, splitHeight * 2);
			split.setLayoutParams(splitParams(selected_split, 2));
			return true;
		}
		if (item.getItemId() == R.id.capture) {
			split.capture();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (!SelectedDeviceInfor.fullscreenMode) {
			super.onBackPressed();
			return;
		}
		SelectedDeviceInfor.fullscreenMode = false;
		MySurfaceView split = splits[selected_split];
		// Zoom and pan are reset before shrinking, so the next fullscreen starts unzoomed and
		// unpanned.
		split.resetScaleAndTranselate();
		split.setFullscreenflag(false);
		split.setSurfaceSize(splitWidth, splitHeight);
		split.setLayoutParams(splitParams(selected_split, 1));
		for (MySurfaceView s : splits) {
			s.setVisibility(View.VISIBLE);
		}
	}
}
