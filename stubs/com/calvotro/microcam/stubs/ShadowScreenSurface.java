package com.calvotro.microcam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowView;

import java.nio.ByteBuffer;

/**
 * Stand-in for the screen surface behind a SurfaceView, which Robolectric lacks. The holder's
 * lockCanvas gives a Canvas on a bitmap the size of the view (null while the view has no size),
 * unlockCanvasAndPost keeps that bitmap as the posted picture, and the holder's callbacks hear
 * surfaceCreated when the view is attached to its window (after its layout) and surfaceDestroyed
 * when it is detached.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurface extends ShadowView {

	static {
		// Robolectric's native graphics set up their NIO buffer helpers on first use, and abort the
		// JVM now and then when that first use is on a render thread: use them here, on the main
		// thread, before any render thread starts.
		Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsToBuffer(ByteBuffer.allocate(2));
	}

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			if (realView.getWidth() <= 0 || realView.getHeight() <= 0)
				return null;
			locked = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(locked);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted = locked;
		}
	};
	private Bitmap locked;
	private volatile Bitmap posted;

	/** What the surface last showed, or null before the first post. */
	public Bitmap getPosted() {
		return posted;
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		// Posted, so that the view is laid out first, as a real surface is.
		realView.post(() -> {
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceCreated(holder);
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
	}
}
