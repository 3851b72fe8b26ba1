package ru.cylaren.GameEngine.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import ru.cylaren.GameEngine.GLSurfaceView;

/**
 * Runs BoxDropActivity under Robolectric (mvn -q test -Dtest=BoxDropExample): the host gives the
 * engine's view a 480x800 surface, lets it run about four seconds of game time, taps the HUD
 * button once, then pauses and destroys the Activity, and prints what the frames held.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxDropExample {

	@Test
	public void run() throws Exception {
		ActivityController<BoxDropActivity> controller = Robolectric.buildActivity(BoxDropActivity.class).setup();
		BoxDropActivity activity = controller.get();
		GLSurfaceView view = activity.engine.mView;
		SurfaceHolder holder = view.getHolder();
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);

		// The engine paces itself on the (paused) system clock, which the host moves on.
		boolean tapped = false;
		long deadline = System.currentTimeMillis() + 30000;
		while (activity.frames.size() < 130 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
			if (!tapped && activity.frames.size() >= 30) {
				// the HUD button sits at (0.85, 0.9) of the surface, y counted from the bottom
				int[] at = new int[2];
				view.getLocationOnScreen(at);
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 408, at[1] + 80, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 408, at[1] + 80, 0));
				tapped = true;
			}
		}
		// GameEngine.onPause joins the engine thread, which may be pacing itself on the clock
		Thread clock = new Thread() {
			@Override
			public void run() {
				while (!isInterrupted()) {
					ShadowSystemClock.advanceBy(Duration.ofMillis(10));
					try { Thread.sleep(2); } catch (InterruptedException e) { return; }
				}
			}
		};
		clock.start();
		controller.pause().stop().destroy();
		clock.interrupt();

		synchronized (activity.frames) {
			for (int i = 0; i < activity.frames.size(); i++) {
				if (i % 10 == 0 || i == activity.frames.size() - 1)
					System.out.println(activity.frames.get(i));
			}
		}
		System.out.println(activity.frames.size() + " frames built; " + activity.profile());
	}
}
