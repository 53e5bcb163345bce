/*
 * Shows one camera channel's live video on a SurfaceView, drawn by a background thread that polls
 * native code for a frame about every 50 ms. surfaceCreated starts that thread and
 * surfaceDestroyed sets bExit and joins it. On each pass the thread fills a static byte array
 * chosen by index, turns it into an RGB_565 bitmap, scales it into dst and draws overlays for
 * channel, resolution and stream quality. Touch handling shares state with drawing: pinch sets
 * mScaleFactor, drags set mPosX and mPosY for canvasZoom, a tap on the quality box switches stream
 * quality, and a long press elsewhere shows or hides that box.
 */
package com.calvotro.microcam.liveviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.calvotro.microcam.R;

import java.nio.ByteBuffer;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	// On-screen display
	
	private Paint resolFont = new Paint();
		
	public MySurfaceView(Context context, int width, int height, int idx,
			boolean fullscreenFlag) {
		super(context);
		this.context = context;
		Log.w("iums", "Surface Construct1");

		fullScreenFlag = fullscreenFlag;
		viewWidth = width;
		viewHeight = height;
		index = idx;
		holder = getHolder();
		holder.addCallback(this);
		surface = this;

		old_w = 0;
		old_h = 0;
		cur_w = 0;
		cur_h = 0;
		anc = 0;

		src = new Rect(0, 0, cur_w, cur_h);
		dst = new Rect(0, 0, 240, 197);
		seletedBox = new Rect(1, 1, width - 1, height - 1);

		dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		display_Width = dis.getWidth();
		display_Height = dis.getHeight();

		paint = new Paint();
		paint.setAntiAlias(true);

		paintStroke = new Paint();
		paintStroke.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		bExit = false;

		imgCapture = new ImageCapture(context);

		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleListener());
		drawCount = 0;

		Log.w("iums", "Surface Construct2");
		setOnLongClickListener(m_LongClickListener);

	}

	public class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Clamps to 0.1..5 and then raises anything under 1 back to 1, so the zoom always stays
		 * between 1x and 5x.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
			if (mScaleFactor < 1.0f)
				mScaleFactor = 1.0f;
			Log.i("zoom", "mScaleDetector : " + mScaleFactor);
			return true;
		}
	}

	/******
	 * methods
	 *****/
	public void capture() {
		// The render thread reads this flag and hands the next drawn frame's bitmap to imgCapture.
		if (imgCapture != null)
			imgCapture.captureFlag = true;
	}

	public void setSurfaceSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;

		if (seletedBox != null) {
			// The box is inset by one pixel on each side so the stroked outline stays inside the
			// view.
			seletedBox.set(1, 1, viewWidth - 1, viewHeight - 1);
		}
	}

	public void SetIndex(int idx)
	{
		index = idx;
	}

	public void setChannel(int idx) {
		index = idx;

	}

	public int getIndex() {
		return index;
	}

	/**
	 * Fits the frame to the view width while keeping its aspect ratio, and centres it vertically.
	 * For example, with a 640x480 frame, scaleWidth 320 and viewHeight 300: w_Per = 50, h_value =
	 * 240, anc = 150 - 120 = 30, so dst = (0, 30, 320, 270). Needs cur_w to be nonzero; run only
	 * calls this after checking cur_w > 0.
	 */
	public void setBitmapScale(int scaleWidth, int scaleHeight) {

		float w_Per = (float) scaleWidth / cur_w * 100;
		float h_value = cur_h * w_Per / 100;
		scale_w = scaleWidth;
		scale_h = (int) h_value;
		if (scale_h > viewHeight) {
			scale_h = viewHeight;
		}
		anc = (scaleHeight / 2) - (scale_h / 2);

		// A frame taller than the view gives a negative offset, so it is pinned to the top
		// instead.
		if (anc <= 0)
			anc = 0;

		dst.set(0, anc, scale_w, anc + scale_h);
	}

	public void setFullscreenflag(boolean fullscreenflag) {
		fullScreenFlag = fullscreenflag;
	}

	public void setFullscreenflag(boolean fullscreenflag, int width, int height) {
		fullScreenFlag = fullscreenflag;
		viewWidth = width;
		viewHeight = height;
	}

	public void setBitmapScaleFullScreen(int scaleWidth, int scaleHeight) {

		dst.set(0, 0, scaleWidth, scaleHeight);
	}

	/**
	 * Each label is drawn twice: first dark gray at (16, 21), then white or green one pixel up and
	 * left, which gives it a shadow. The label and box turn green when this view's index matches
	 * the selected split.
	 */
	public void drawCHText(int selected_cam) {
		int ch = getChannelNumber(index) + 1;
		paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		paint.setColor(Color.DKGRAY);
		paintStroke.setColor(Color.DKGRAY);
		paint.setTextSize(20);

		if (canvas != null) {
			canvas.drawText("CH-" + ch, 16, 21, paint);

			paint.setColor(Color.WHITE);
			if (index == selected_cam) {
				paint.setColor(Color.GREEN);
				paintStroke.setColor(Color.GREEN);
			}
			// Only the shadow is drawn for a channel outside 1..16. The selection outline is drawn
			// in split view only, not in fullscreen mode.
			if (ch > 0 && ch <= 16) {
				canvas.drawText("CH-" + ch, 15, 20, paint);
				if (!SelectedDeviceInfor.fullscreenMode) {
					canvas.drawRect(seletedBox, paintStroke);
				}
			}
		}

	}

	// On-screen display
	public void drawResolution(int width, int height) {
		// Uses the same one-pixel shadow offset as drawCHText, placed 20 px above the bottom of
		// the view.
		resolFont.setTextSize(20);
		resolFont.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

		if (canvas != null) {
			resolFont.setColor(Color.DKGRAY);
			canvas.drawText(width + "x" + height, 16, viewHeight - 20 + 1,
					resolFont);
			resolFont.setColor(Color.GRAY);
			canvas.drawText(width + "x" + height, 15, viewHeight - 20,
					resolFont);
		}

	}

	/**
	 * Zooms about the canvas centre and then applies the pan offset. For an 800x480 canvas at
	 * factor 2, the scaled size is 1600x960, so transMove is (400, 240). Below 1.1 the canvas is
	 * translated by (-400, -240) and the pan is reset to zero. Otherwise the translation is -(400
	 * - mPosX), so dragging right moves the image right. The translation comes before scale, so
	 * the offsets are in screen pixels.
	 */
	public void canvasZoom(Canvas canvas) {

		float canvasWidth = canvas.getWidth();
		float canvasHeight = canvas.getHeight();
		float canvasScaleWidth = canvasWidth * mScaleFactor;
		float canvasScaleHeight = canvasHeight * mScaleFactor;

		float transMove_X = (canvasScaleWidth - canvasWidth) / 2;
		float transMove_Y = (canvasScaleHeight - canvasHeight) / 2;

		if (canvas != null) {
			if (mScaleFactor < 1.1f) {
				canvas.translate(-transMove_X, -transMove_Y);
				mPosX = 0;
				mPosY = 0;
			} else {
				float moveX = transMove_X - mPosX;
				float moveY = transMove_Y - mPosY;
				canvas.translate(-moveX, -moveY);
			}

			canvas.scale(mScaleFactor, mScaleFactor);
		}
	}

	/**
	 * Resets only while a canvas has been obtained by the render thread.
	 */
	public void resetScaleAndTranselate() {

		if (canvas != null) {
			mScaleFactor = 1.0f;
			mPosX = 0.0f;
			mPosY = 0.0f;

		}
	}

	/*****
	 * IMPLEMENTS SURFACEVIEW
	 ********/

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Each new surface gets a fresh thread. bExit is cleared before start, otherwise run would
		// exit at once.
		if (canvasThread != null) {
			canvasThread = null;
		}
		canvasThread = new Thread(this);
		bExit = false;
		canvasThread.start();

		Log.i("iums", "surfaceCreated(), " + index);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// interrupt wakes the thread from its sleep. join blocks the caller until run has
		// returned, so nothing draws on the surface after it is destroyed.
		bExit = true;
		if (canvasThread != null) {
			canvasThread.interrupt();
			try {
				canvasThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("iums", "surfaceDestroyed(), " + index);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mScaleDetector == null)
			return false;

		// The scale detector sees every event first. Pan updates below are skipped while it
		// reports that a pinch is in progress.
		mScaleDetector.onTouchEvent(ev);
		final int action = ev.getAction();

		final float x;
		final float y;

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			x = ev.getX();
			y = ev.getY();

			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = ev.getPointerId(0);

			// The same quality-box bounds are used in drawStreamQuality and in the long-click
			// listener, so all three must change together. For a 400x300 view the box is (145,
			// 115) to (273, 170).
			RectF rc = new RectF(viewWidth / 2 - 55, viewHeight / 2 - 35,
					viewWidth / 2 + 73, viewHeight / 2 + 20);

			// Tapping the quality box toggles between normal and high stream
			if (m_showQuality && rc.contains(x, y)) {

				if (m_streamQuality == STREAM_QUALITY.NORMAL) {
					m_streamQuality = STREAM_QUALITY.HIGH;
				}
				else {
					m_streamQuality = STREAM_QUALITY.NORMAL;
				}

				SetStreamQuality();
				// Turns the box green until ACTION_UP clears this flag.
				m_isUpQuality = true;
			}

			Log.i("cs", "ACTION_DOWN X : " + x);
			Log.i("cs", "ACTION_DOWN Y : " + y);
			Log.i("cs", "LAST_PUNCH X : " + mLastTouchX);
			Log.i("cs", "LAST_PUNCH Y : " + mLastTouchY);
			

			break;

		case MotionEvent.ACTION_MOVE:
			// Reads the pointer recorded at ACTION_DOWN, so the pan follows one finger even when
			// several are down.
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			x = ev.getX(pointerIndex);
			y = ev.getY(pointerIndex);

			if (!mScaleDetector.isInProgress()) {
				final float dx = x - mLastTouchX;
				final float dy = y - mLastTouchY;

				mPosX += dx;
				mPosY += dy;

			}

			mLastTouchX = x;
			mLastTouchY = y;
			break;

		case MotionEvent.ACTION_UP:
			mActivePointerId = INVALID_POINTER_ID;
			m_isUpQuality = false;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Pulls the index of the lifted pointer out of the action bits. If it was the tracked
			// pointer, tracking moves to the other one so the next MOVE delta does not jump.
			final int pointerUpIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			final int pointerId = ev.getPointerId(pointerUpIndex);
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerUpIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}

		// Passing the event to the superclass keeps the View's own long-click detection working,
		// which m_LongClickListener depends on. Returning true keeps later events of this gesture
		// coming here.
		super.onTouchEvent(ev);
		return true;
	}

	private enum STREAM_QUALITY {
		NORMAL,
		HIGH
	};

	@Override
	public void run() {
		Bitmap VideoBit = null;
		Bitmap backGround = null;

		// Runs until surfaceDestroyed sets bExit. An interrupt during the sleep is only logged;
		// the pass finishes and the loop then exits on the bExit check.
		while (!bExit) {

			try {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (holder != null) {
					// Locks on this view while the frame is fetched and drawn.
					synchronized (this) {
						if (backGround == null) {
							Resources r = context.getResources();
							backGround = BitmapFactory.decodeResource(r,
									R.drawable.camerablank);

						}
						currentBuffer = null;
						// The buffers are static and allocated once at HD_BUFFER_SIZE, so views
						// with the same index share one array. An index outside 0..3 leaves
						// currentBuffer null and nothing is drawn.
						if (index == 0) { // 0 ch
							if (buffer1 == null) {
								buffer1 = new byte[HD_BUFFER_SIZE];
								if (buffer1 == null) {
									continue;

								}
								Log.i("cs", "1. buffer size : " + buffer1.length);
							}
							currentBuffer = buffer1;

							// The buffer is wrapped again on every pass, so its position starts at
							// 0 for copyPixelsFromBuffer.
							buffer = ByteBuffer.wrap(buffer1);
						} else if (index == 1) { // 1 ch
							if (buffer2 == null) {
								buffer2 = new byte[HD_BUFFER_SIZE];
								if (buffer2 == null)
									continue;
								Log.i("cs", "2. buffer size : " + buffer2.length);
							}
							currentBuffer = buffer2;
							buffer = ByteBuffer.wrap(buffer2);
						} else if (index == 2) { // 2 ch
							if (buffer3 == null) {
								buffer3 = new byte[HD_BUFFER_SIZE];
								if (buffer3 == null) {
									continue;

								}
								Log.i("cs", "3. buffer size : " + buffer3.length);
							}
							currentBuffer = buffer3;
							buffer = ByteBuffer.wrap(buffer3);
						} else if (index == 3) { // 3 ch
							if (buffer4 == null) {
								buffer4 = new byte[HD_BUFFER_SIZE];
								if (buffer4 == null) {
									continue;
								}
								Log.i("cs", "4. buffer size : " + buffer4.length);
							}
							currentBuffer = buffer4;
							buffer = ByteBuffer.wrap(buffer4);
						}
						if (currentBuffer == null) {
							continue;
						}
						// A negative result is treated as no frame, and the blank placeholder is
						// drawn instead of video.
						if (GetImage(index, currentBuffer) < 0) {

							if (backGround == null) {
								continue;
							}

							if (backGroundRect == null) {
								backGroundRect = new Rect();
							}

							// Centres a square the size of the shorter side. For a 400x300 view
							// this gives (50, 0, 350, 300).
							if (viewWidth < viewHeight) {
								backGroundRect.set(0, (viewHeight - viewWidth)
										/ 2, viewWidth, (viewHeight - viewWidth)
										/ 2 + viewWidth);
							} else {
								backGroundRect.set(
										(viewWidth - viewHeight) / 2, 0,
										(viewWidth - viewHeight) / 2
												+ viewHeight, viewHeight);
							}
							canvas = holder.lockCanvas();
							canvas.drawColor(Color.BLACK);
							canvas.drawBitmap(backGround, null, backGroundRect,
									null);
							holder.unlockCanvasAndPost(canvas);
							continue;
						}
						cur_w = getWidth(index);
						cur_h = getHeight(index);

						if (cur_w > 0 && cur_h > 0) {
							// For frames 704 wide and 288 or 240 high, the height is doubled
							// before the bitmap is sized.
							if (cur_w == 704) {
								if (cur_h == 288 || cur_h == 240) {
									Log.i("cs", "Run Thread 3 ");
									cur_h *= 2;
								}
							}
							// When the size changes, the bitmap is recreated and nothing is drawn
							// on that pass; drawing resumes on the next pass with the same size.
							if (old_w != cur_w || old_h != cur_h) {
								Log.i("cs", "Run Thread 4 ");
								if (VideoBit != null)
									VideoBit.recycle();

								Log.i("16ch", "VideoBit create");
								VideoBit = Bitmap.createBitmap(cur_w, cur_h,
										Bitmap.Config.RGB_565);

								old_w = cur_w;
								old_h = cur_h;

							} else {

								if (VideoBit == null) {
									// Zeroing the old size forces the bitmap to be created on the
									// next pass.
									old_w = 0;
									old_h = 0;
									continue;
								}

								if (!fullScreenFlag)
									setBitmapScale(viewWidth, viewHeight);
								else
									setBitmapScaleFullScreen(viewWidth,
											viewHeight);

								src.set(0, 0, cur_w, cur_h);
								canvas = holder.lockCanvas();

								if (canvas == null)
									continue;

								if (SelectedDeviceInfor.fullscreenMode)
									canvasZoom(canvas);

								canvas.drawColor(Color.BLACK);
								// Copies cur_w * cur_h * 2 bytes from the native frame into the
								// RGB_565 bitmap.
								VideoBit.copyPixelsFromBuffer(buffer);
								canvas.drawBitmap(VideoBit, src, dst, null);

								if (imgCapture.captureFlag) {
									imgCapture.imageCaptureStart(VideoBit);
								}

								drawCHText(LiveView.selected_split);
												
								// On-screen display
								drawResolution(getWidth(index), getHeight(index));
								drawStreamQuality();

								holder.unlockCanvasAndPost(canvas);

								drawCount++;

							}

						} else {
							Log.i("cs", "Run Thread 2 ");
							continue;
						}
					}
				}
			} catch (NullPointerException ee) {
				// The pass is dropped and the loop keeps running.
				ee.printStackTrace();

				System.gc();
			}

		}
		// These bitmaps are released only after the loop has ended.
		if (backGround != null) {
			backGround.recycle();
		}

		if (VideoBit != null)
			VideoBit.recycle();

		if (buffer != null)
			buffer.clear();

	}

	public void drawStreamQuality() {
		if (m_showQuality) {
			paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			paint.setColor(Color.WHITE);
			paintStroke.setColor(Color.WHITE);
			paint.setTextSize(30);

			if (canvas != null) {
				if(m_streamQuality == STREAM_QUALITY.HIGH) {
					canvas.drawText("  High", viewWidth / 2 - 40, viewHeight / 2,
							paint);
				}
				else if(m_streamQuality == STREAM_QUALITY.NORMAL) {
					canvas.drawText("Normal", viewWidth / 2 - 40, viewHeight / 2,
							paint);					
				}

				// The text sits inside this box. The box is filled with alpha 180 after the text
				// is drawn, so it is painted over the label.
				RectF rc = new RectF(viewWidth / 2 - 55, viewHeight / 2 - 35,
						viewWidth / 2 + 73, viewHeight / 2 + 20);

				if (m_isUpQuality)
					paint.setColor(Color.GREEN);
				else
					paint.setColor(Color.GRAY);

				paint.setAlpha(180);

				canvas.drawRoundRect(rc, 10, 10, paint);
			}

		}
	}

	OnLongClickListener m_LongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			
			// Uses the position from the last ACTION_DOWN or MOVE. A long press on the box does
			// not toggle it, so tapping to switch quality leaves it visible. Returning false lets
			// other handling continue.
			if (!ChannelSelect.plabackMode) {
				RectF rc = new RectF(viewWidth / 2 - 55, viewHeight / 2 - 35,
						viewWidth / 2 + 73, viewHeight / 2 + 20);

				if (!rc.contains(mLastTouchX, mLastTouchY)) {
					m_showQuality = !m_showQuality;
				}
			}
			return false;
		}

	};

	/**
	 * Sends the channel number, not the view index, to native code with 1 for high or 0 for
	 * normal.
	 */
	public void SetStreamQuality() {
		int ch = getChannelNumber(index);
		if(m_streamQuality == STREAM_QUALITY.HIGH) {
			setHighNormalStream ( ch, 1 /*HIGH*/);
		}
		else {
			setHighNormalStream ( ch, 0 /* NORMAL */);			
		}
	}
	
	native int GetImage(int index, byte dst[]);

	native int GetImage2(int index);

	native int getWidth(int index);

	native int getHeight(int index);

	native int msleep(int msec);

	native int setHighNormalStream(int index, int high /* 0 : Normal, 1 : High */);

	native int getChannelNumber(int index);

	/**
	 * Two bytes per pixel, matching RGB_565. HD_BUFFER_SIZE is the byte size of a 1920x1088 frame.
	 */
	final int BPP = 2;
	final int NORMAL_BUFFER_SIZE = (1280 * 720 * BPP);
	final int HD_BUFFER_SIZE = (1920 * 1088 * BPP);

	private SurfaceHolder holder;
	private ImageCapture imgCapture;
	public int drawCount;

	private static final int INVALID_POINTER_ID = -1;
	private Canvas canvas;
	private Context context;

	private int index;
	private int viewWidth, viewHeight;
	public int scale_w, scale_h;
	private SurfaceHolder mHolder;

	private SurfaceView surface;

	private int old_w, old_h, cur_w, cur_h;

	public int anc;

	private Rect src;

	private Rect dst;

	private Rect seletedBox;

	private Display dis;

	private Paint paint;

	private Paint paintStroke;
	public Thread canvasThread;

	private boolean fullScreenFlag;
	public boolean bExit;

	private ScaleGestureDetector mScaleDetector;
	int display_Width, display_Height;

	byte[] currentBuffer = null;
	ByteBuffer buffer;
	static byte[] buffer1 = null;
	static byte[] buffer2 = null;
	static byte[] buffer3 = null;
	static byte[] buffer4 = null;

	private final byte BETTERY_BAR_SIZE = 38;

	private int mStatusNumber = 0;
	int mVideoHeaderSize = 16;

	private float mScaleFactor = 1.f;

	private float mLastTouchX;
	private float mLastTouchY;
	private float mPosX;
	private float mPosY;

	private int mActivePointerId = INVALID_POINTER_ID;

	float scaleMoveX = 0.0f;
	float scaleMoveY = 0.0f;

	public STREAM_QUALITY m_streamQuality = STREAM_QUALITY.NORMAL;
	public boolean m_showQuality = false;
	private Rect backGroundRect = new Rect();
	private Paint framePaint = new Paint();
	boolean m_isUpQuality = false;
}
