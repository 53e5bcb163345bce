package com.calvotro.microcam.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.calvotro.microcam.liveviewer.MySurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the recorder (DVR) and the app's native video library behind MySurfaceView's native
 * methods. The system property microcam.pictures names a folder; chN.png in it is what channel N
 * sees (N as the "CH-N" label shows it), and a channel without a picture has no signal. Each
 * channel has two streams: high is the picture as it is, normal (where every channel starts) the
 * picture at half its width and height.
 */
@Implements(MySurfaceView.class)
public class ShadowRecorder extends ShadowScreenSurface {

	public static final String PICTURES = "microcam.pictures";
	private final Set<Integer> highChannels = ConcurrentHashMap.newKeySet();
	private String frameKey;
	private Bitmap frame;

	// The channel's current frame as RGB_565, or null when it has no picture.
	private Bitmap frame(int index) {
		int channel = getChannelNumber(index);
		File file = new File(System.getProperty(PICTURES, ""), "ch" + (channel + 1) + ".png");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = highChannels.contains(channel) ? 1 : 2;
		String key = file + " " + file.lastModified() + " " + options.inSampleSize;
		if (!key.equals(frameKey)) {
			frameKey = key;
			frame = null;
			try {
				byte[] png = Files.readAllBytes(file.toPath());
				Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length, options);
				if (picture != null) {
					frame = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
					new Canvas(frame).drawBitmap(picture, 0, 0, null);
				}
			} catch (IOException e) {
				// No picture: no signal.
			}
		}
		return frame;
	}

	@Implementation
	protected int GetImage(int index, byte[] dst) {
		Bitmap bitmap = frame(index);
		if (bitmap == null)
			return -1;
		bitmap.copyPixelsToBuffer(ByteBuffer.wrap(dst));
		return bitmap.getByteCount();
	}

	// The size of the frame that GetImage last handed over.
	@Implementation
	protected int getWidth(int index) {
		return frame == null ? 0 : frame.getWidth();
	}

	@Implementation
	protected int getHeight(int index) {
		return frame == null ? 0 : frame.getHeight();
	}

	@Implementation
	protected int setHighNormalStream(int channel, int high) {
		if (high == 1)
			highChannels.add(channel);
		else
			highChannels.remove(channel);
		return 0;
	}

	@Implementation
	protected int getChannelNumber(int index) {
		return index;
	}
}
