package ru.cylaren.GameEngine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView drawn from its own thread while the surface exists: the thread starts in
 * surfaceCreated and is joined in surfaceDestroyed.
 */
final class CanvasView extends SurfaceView implements
		SurfaceHolder.Callback {
	private class RenderThread extends Thread {
		/* Flag used to indicate the surface thread should keep running */
		private volatile boolean mRun = false;
		/*
		 * Function that controls the state of the mRun flag used to stop the
		 * thread
		 */
		public void setRunning(boolean b) {
			mRun = b;
		}

		/* This is the actual thread's use of the surface. */
		@Override
		public void run() {
			while (mRun) {
				draw();
			}
		}
	}

	private DisplayList mDisplayList;
	private RectF mRect;
	private Paint mPaint;
	Paint paintText = new Paint();
	DisplayList.Frame mFrame = null;

	/* The thread that actually draws the animation */
	private RenderThread mThread;

	public CanvasView(Context context, DisplayList dl) {
		super(context);

		mDisplayList = dl;

		mRect = new RectF(0.f, 0.f, 0.f, 0.f);

		mPaint = new Paint();

		paintText.setARGB(255, 255, 255, 255);

		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		mThread = new RenderThread();
	}

	/* Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		mThread.setRunning(true);
		mThread.start();
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		mThread.setRunning(false);
		// Interrupts during join are ignored and the join repeated, so this callback returns only
		// after the render thread has ended.
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		// A thread runs once, so the next surfaceCreated starts a fresh one.
		mThread = new RenderThread();
	}

	public void draw() {
		DisplayList.Frame frame = mDisplayList.getFrame();
		if (frame != null) {
			mFrame = frame;

			if (mFrame == null) {
				return;
			}

			SurfaceHolder holder = getHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				// Opaque black fill first, so nothing of the previous frame shows through.
				canvas.drawARGB(255, 0, 0, 0);

				// Only the first mNumPrimitives entries are drawn; the rest of the list is left
				// alone.
				int size = mFrame.mNumPrimitives;

				for (int q = 0; q < size; q++) {
					drawPrimitive((DisplayList.Primitive) mFrame.mList.get(q), canvas);
				}

			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	private void drawPrimitive(DisplayList.Primitive prim, Canvas canvas) {
		// Text ignores w, h and angle and is drawn in white at (x, y).
		if (prim.text != null) {
			canvas.drawText(prim.text, prim.x, prim.y, paintText);
		} else {
			float x = prim.x, y = prim.y, w = prim.w, h = prim.h;

			mRect.set(x, y, x + w, y + h);

			// angle is in radians: times 180 / pi gives degrees, e.g. 1.57 gives about 90. The
			// pivot is the rectangle's centre.
			canvas.rotate(prim.angle * 180 / (float) Math.PI, x + w * 0.5f, y + h * 0.5f);

			canvas.drawRect(mRect, mPaint);

			// Clears the rotation so the next primitive starts untransformed.
			canvas.setMatrix(null);
		}
	}
}
