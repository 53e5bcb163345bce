package com.calvotro.microcam.liveviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves one frame as a JPEG file in the app's pictures folder, named by the date and time, and
 * plays the shutter sound. MySurfaceView sets captureFlag and hands over its next frame.
 */
public class ImageCapture {

	public boolean captureFlag = false;
	private Context context;
	private SoundEffect soundEffect;

	public ImageCapture(Context c) {
		this.context = c;
		soundEffect = new SoundEffect(c);
	}

	public void imageCaptureStart(Bitmap bitmap) {
		// One capture saves one frame.
		captureFlag = false;
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e("capture", "can't save " + file, e);
			return;
		}
		soundEffect.soundPlay_Screenshot();
	}
}
