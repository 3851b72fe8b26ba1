/*
 * Runs the 002 GameEngine inside a real Activity lifecycle under Robolectric, on GL version 1, so
 * the renderer is GLRenderer. GameActivity forwards resume, pause and destroy to the engine and
 * records frames and tilt from listener callbacks running off the test thread. The first test
 * feeds the GL surface callbacks and one accelerometer event, waits for ten rendered frames, and
 * then shuts down with the clock moving. The second only checks that CanvasView survives its
 * surface being created and destroyed twice.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.UFT.easterwallpaper.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The 002 engine in an Activity: its GLSurfaceView's render thread draws the frames with
 * GLRenderer on the GPU stand-in, and the accelerometer reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class Engine002ActivityTest {

	/**
	 * A minimal host activity: the engine is built in onCreate, and each lifecycle step is passed
	 * on to it.
	 */
	public static class GameActivity extends Activity {
		GameEngine engine;
		/**
		 * These fields are volatile because the listener writes them from the engine's threads
		 * while the test thread polls them.
		 */
		volatile int frames;
		volatile float tiltX, tiltY;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			engine = new GameEngine(this, R.drawable.class, R.xml.class);
			engine.setListener(new GameEngine.Listener(engine) {
				@Override public void ENGOnAccel(float x, float y, float z) { tiltX = x; tiltY = y; }
				@Override public boolean ENGOnUpdate(float ft) { return false; }
				@Override public void ENGOnRender() { frames++; }
			});
			// A 2x2 static box at (30, 30) gives the renderer something textured to draw, which
			// the assertion on the atlas texture relies on.
			Engine002Host.add(engine, Scene.BOX, 30, 30, 2, 2, 0);
			setContentView(engine.mView);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// The engine resumes after the activity and pauses before it.
			engine.onResume(this);
		}

		@Override
		protected void onPause() {
			engine.onPause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			engine.onDestroy();
			super.onDestroy();
		}
	}

	@Test
	public void activityRunsTheGameOnTheRenderThreadWithTilt() throws Exception {
		// Must run before the activity builds its engine, because the GL setting decides which
		// renderer the engine creates.
		Engine002Host.setGL(1);
		final ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
		GameActivity activity = controller.get();
		// The accelerometer is added before resume(), so it already exists when onResume calls
		// engine.onResume.
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		controller.start().resume().visible();
		GameEngine engine = activity.engine;
		assertTrue(engine.renderer instanceof GLRenderer);
		// The test calls the surface callbacks itself, with a 480x800 RGBA_8888 surface.
		engine.mView.surfaceCreated(engine.mView.getHolder());
		engine.mView.surfaceChanged(engine.mView.getHolder(), PixelFormat.RGBA_8888, 480, 800);

		// Sends one reading of x 1, y 2, z 9, which the listener later reports as tiltX 1 and
		// tiltY -2.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 9 }).build());
		// A frame waits for the previous one to be drawn, so passing 10 frames needs the renderer.
		long deadline = System.currentTimeMillis() + 20000;
		// Each pass advances the main looper by 40 ms and sleeps 2 ms so the render thread can
		// run, with a 20 s wall-clock limit.
		while (activity.frames < 10 && System.currentTimeMillis() < deadline) {
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(40));
			Thread.sleep(2);
		}
		assertTrue(activity.frames >= 10);
		// GLRenderer uploaded the box's atlas texture when it drew the box
		assertTrue(engine.animMgr.mFragments[engine.animMgr.getAnim(R.xml.statics).frames[0]].tex.loaded);
		// pause() joins the engine thread, which may be waiting on the paused clock, so the clock
		// is kept moving during teardown.
		Engine002Host.withClockRunning(new Runnable() {
			public void run() {
				controller.pause().stop().destroy();
			}
		});
		// screen axes in rotation 0: x as is, y negated
		assertEquals(1f, activity.tiltX, 0);
		assertEquals(-2f, activity.tiltY, 0);
	}

	@Test
	public void canvasViewRunsAgainWhenItsSurfaceIsRecreated() {
		// The test passes if the repeated create and destroy calls neither throw nor hang.
		CanvasView view = new CanvasView(RuntimeEnvironment.getApplication(), new DisplayList());
		// the app goes to the background and comes back
		view.surfaceCreated(view.getHolder());
		view.surfaceDestroyed(view.getHolder());
		view.surfaceCreated(view.getHolder());
		view.surfaceDestroyed(view.getHolder());
	}
}
