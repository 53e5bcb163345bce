/*
 * Drives LiveView under Robolectric. ShadowRecorder serves each channel's frames from chN.png
 * files in a temporary folder, and ShadowScreenSurface keeps each split's last posted bitmap. A
 * test writes pictures, builds the activity on its first split() call, and sends touches or menu
 * clicks. It then waits in shown() for fresh frames and checks pixels with a colour tolerance.
 * setUp clears the static selection and fullscreen flag because they outlive each activity, and
 * tearDown closes any activity a test built.
 */
package com.calvotro.microcam.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.calvotro.microcam.R;
import com.calvotro.microcam.stubs.ShadowRecorder;
import com.calvotro.microcam.stubs.ShadowScreenSurface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	@Rule
	public TemporaryFolder pictures = new TemporaryFolder();
	private ActivityController<LiveView> live;

	@Before
	public void setUp() {
		// ShadowRecorder reads this folder on every frame. picture(N) therefore feeds the split at
		// index N - 1, because the file name is the channel plus one.
		System.setProperty(ShadowRecorder.PICTURES, pictures.getRoot().getPath());
		LiveView.selected_split = 0;
		SelectedDeviceInfor.fullscreenMode = false;
	}

	@After
	public void tearDown() {
		if (live != null)
			live.pause().stop().destroy();
	}

	// Writes chN.png: a w x h picture in one colour, with a centre of half its size in another.
	private void picture(int channel, int w, int h, int colour, int centre) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		Canvas canvas = new Canvas(bitmap);
		// The clip is w / 4 to w * 3 / 4 on each axis. At 64 x 48 it is x 16 to 48 and y 12 to 36.
		// At 2 x 2 it is only the pixel (0, 0).
		canvas.clipRect(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
		canvas.drawColor(centre);
		try (FileOutputStream out = new FileOutputStream(new File(pictures.getRoot(), "ch" + channel + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private MySurfaceView split(int index) {
		// The activity is built once per test, on first use, and setup takes it through create,
		// start, resume and visible.
		if (live == null)
			live = Robolectric.buildActivity(LiveView.class).setup();
		ViewGroup content = live.get().findViewById(android.R.id.content);
		// The content's first child is the grid FrameLayout, whose children are in index order.
		return (MySurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	// What the split's surface shows once it has drawn two more frames (or, without signal, once
	// it has shown anything).
	private Bitmap shown(MySurfaceView split) throws InterruptedException {
		int from = split.drawCount;
		ShadowScreenSurface surface = Shadow.extract(split);
		// This waits up to 100 x 50 ms. It needs two more frames, so that at least one whole frame
		// is drawn after the caller's change.
		for (int i = 0; i < 100 && (split.drawCount < from + 2 || surface.getPosted() == null); i++) {
			// A split without signal never raises drawCount, so after about a second anything
			// posted is taken as its picture.
			if (i > 20 && split.drawCount == 0 && surface.getPosted() != null)
				break;
			Thread.sleep(50);
		}
		return surface.getPosted();
	}

	/**
	 * The scan covers the half-open box from left to right and top to bottom, and stops at the
	 * first exact match.
	 */
	private static boolean hasColour(Bitmap bitmap, int colour, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (bitmap.getPixel(x, y) == colour)
					return true;
		return false;
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField only sees fields declared on the object's own class, not inherited
		// ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static void assertColour(int expected, int pixel) {
		// Each of red, green and blue may differ by less than 40, and alpha is ignored. Frames
		// pass through RGB_565, and captures through JPEG, and both shift colours slightly.
		assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(expected),
				Math.abs(Color.red(expected) - Color.red(pixel)) < 40
						&& Math.abs(Color.green(expected) - Color.green(pixel)) < 40
						&& Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come as x, y pairs, one pair per pointer, with pointer ids 0 to n - 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		// Idling runs the click that the view posts on ACTION_UP.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(View view, float x, float y) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		// Waiting 100 ms past the long-press timeout lets the long-press callback fire before the
		// finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Two fingers moving apart about (x, y).
	private static void pinch(View view, float x, float y) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 60, y - 60));
		// The second finger's pointer index, 1, is packed into the action bits.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - 60, y - 60, x + 60, y + 60));
		// Each finger moves from 60 to 150 px off the centre on both axes, so their distance grows
		// 2.5 times, from about 170 to 424 px.
		for (int d = 70; d <= 150; d += 10)
			view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - d, y - d, x + d, y + d));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - 150, y - 150, x + 150, y + 150));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 150, y - 150));
	}

	@Test
	public void aSplitDrawsItsChannelScaledToItsWidth() throws Exception {
		picture(1, 64, 48, Color.RED, Color.RED);
		MySurfaceView split = split(0);
		Bitmap shown = shown(split);

		assertTrue(split.drawCount > 0);
		// The 32 x 24 normal stream at the split's width of 160 is 120 high, centred in 235.
		assertColour(Color.RED, shown.getPixel(80, 117));
		// The 120-high picture starts at (235 - 120) / 2 = 57.5, so row 50 is black border.
		assertColour(Color.BLACK, shown.getPixel(80, 50));
	}

	@Test
	public void aChannelWithoutSignalShowsTheBlankPictureOnBlack() throws Exception {
		// No ch3.png is written, so channel 2 has no picture and drawCount stays 0.
		MySurfaceView split = split(2);
		Bitmap shown = shown(split);

		assertEquals(0, split.drawCount);
		assertColour(0xFF3A5F8F, shown.getPixel(80, 117));
		assertColour(Color.BLACK, shown.getPixel(80, 20));
	}

	@Test
	public void aTapSelectsASplitAndTurnsItsLabelAndBoxGreen() throws Exception {
		picture(2, 64, 48, Color.RED, Color.RED);
		MySurfaceView split = split(1);
		// The box x 10 to 60, y 2 to 22 covers the split's label.
		assertTrue(!hasColour(shown(split), Color.GREEN, 10, 2, 60, 22));

		tap(split, 80, 117);
		assertEquals(1, LiveView.selected_split);
		Bitmap shown = shown(split);
		assertTrue(hasColour(shown, Color.GREEN, 10, 2, 60, 22));
		// Column 1 is on the split's left edge.
		assertTrue(Color.green(shown.getPixel(1, 117)) > 100);
	}

	@Test
	public void aLongPressShowsTheQualityBoxWhereATapSwitchesToTheHighStream() throws Exception {
		// Only the top left pixel is blue: the normal stream is one pixel, the high one all four.
		picture(1, 2, 2, Color.RED, Color.BLUE);
		MySurfaceView split = split(0);
		Bitmap shown = shown(split);
		// The 2 x 2 picture gives a 1 x 1 normal stream, so any two points of it match.
		assertEquals(shown.getPixel(20, 57), shown.getPixel(30, 90));

		longPress(split, 10, 10);
		shown = shown(split);
		assertTrue(shown.getPixel(20, 57) != shown.getPixel(30, 90));

		tap(split, 10, 60);
		shown = shown(split);
		assertEquals(shown.getPixel(20, 57), shown.getPixel(140, 177));

		tap(split, 80, 117);
		shown = shown(split);
		// The high stream is 2 x 2 drawn 160 wide, so each source pixel is 80 x 80 and the picture
		// starts at y 37.5. (20, 57) falls in the blue top left pixel, and (140, 177) in the red
		// bottom right one.
		assertColour(Color.BLUE, shown.getPixel(20, 57));
		assertColour(Color.RED, shown.getPixel(140, 177));
	}

	@Test
	public void inFullscreenAPinchZoomsADragPansAndBackResetsThem() throws Exception {
		picture(1, 8, 8, Color.RED, Color.BLUE);
		MySurfaceView split = split(0);
		// This clicks on split 0, because setUp reset the selection.
		shadowOf(live.get()).clickMenuItem(R.id.fullscreen);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, split(1).getVisibility());
		// Fullscreen is 320 x 470, so the 8 x 8 picture is 320 x 320 from y 75. (40, 235) maps to
		// source (1, 4); x 1 lies in the red border, since blue spans 2 to 5.
		assertColour(Color.RED, shown(split).getPixel(40, 235));

		pinch(split, 160, 235);
		assertColour(Color.BLUE, shown(split).getPixel(40, 235));

		split.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 235));
		// A 150 px drag to the right moves the zoomed picture so that x 40 is red again.
		split.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 175, 235));
		split.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 235));
		split.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 250, 235));
		assertColour(Color.RED, shown(split).getPixel(40, 235));

		live.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, split(1).getVisibility());
		// Back restores the split's 160 px width.
		assertEquals(160, shown(split).getWidth());
		shadowOf(live.get()).clickMenuItem(R.id.fullscreen);
		shadowOf(Looper.getMainLooper()).idle();
		// Zoomed and panned as before, this point would show the blue centre.
		assertColour(Color.RED, shown(split).getPixel(300, 235));
	}

	@Test
	public void onTheSplitScreenAPinchDoesNotZoom() throws Exception {
		picture(1, 8, 8, Color.RED, Color.BLUE);
		MySurfaceView split = split(0);
		// Unzoomed, (20, 117) maps to source x 1 of the 160-wide picture, which lies in the red
		// border.
		pinch(split, 80, 117);
		assertColour(Color.RED, shown(split).getPixel(20, 117));
	}

	@Test
	public void captureSavesTheNextFrameAsAJpegWithTheShutterSound() throws Exception {
		picture(1, 64, 48, Color.RED, Color.RED);
		MySurfaceView split = split(0);
		// A frame must exist before capturing, and a later one is then saved.
		shown(split);
		shadowOf(live.get()).clickMenuItem(R.id.capture);
		shown(split);

		File[] saved = live.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		Bitmap still = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The saved still is 32 wide, the normal stream's frame, not the split's 160 px.
		assertEquals(32, still.getWidth());
		assertColour(Color.RED, still.getPixel(16, 12));
		// This follows split.imgCapture.soundEffect.captureSound.
		SoundPool sound = (SoundPool) field(field(field(split, "imgCapture"), "soundEffect"), "captureSound");
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.camera));
	}

	@Test
	public void aCaptureOfASplitWithoutSignalWaitsForAFrame() throws Exception {
		// The selection is set before the activity is built, so the menu capture goes to split 2,
		// which has no picture.
		LiveView.selected_split = 2;
		MySurfaceView split = split(2);
		shadowOf(live.get()).clickMenuItem(R.id.capture);
		shown(split);
		File dir = live.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		assertEquals(0, dir.listFiles().length);

		// ch3.png feeds split 2, so its next frame is the one saved.
		picture(3, 64, 48, Color.BLUE, Color.BLUE);
		shown(split);
		assertEquals(1, dir.listFiles().length);
	}
}
