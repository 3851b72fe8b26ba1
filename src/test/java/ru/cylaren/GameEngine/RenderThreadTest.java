package ru.cylaren.GameEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GLSurfaceView's render thread running a GLSurfaceView.Renderer (the 002 engine's form): set up
 * once the surface exists, drawing only when asked in render mode 0, the surface let go on pause.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderThreadTest {
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	private void await(int count) throws InterruptedException {
		for (int t = 0; t < 2000 && calls.size() < count; t++) {
			Thread.sleep(10);
		}
		assertTrue(calls.toString(), calls.size() >= count);
	}

	@Test
	public void rendererIsSetUpThenDrawsOnRequestAndLosesTheSurfaceOnPause() throws Exception {
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setRenderer(new GLSurfaceView.Renderer() {
			@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { calls.add("created"); }
			@Override public void onSurfaceChanged(GL10 gl, int w, int h) { calls.add(w + "x" + h); }
			@Override public void onDrawFrame(GL10 gl) { calls.add("draw"); }
			@Override public void onSurfaceDestroyed() { calls.add("destroyed"); }
		});
		view.setRenderMode(0);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 800);
		await(3);
		Thread.sleep(100);
		assertEquals("[created, 480x800, draw]", calls.toString());
		view.requestRender();
		await(4);
		view.onPause();
		assertEquals("[created, 480x800, draw, draw, destroyed]", calls.toString());
		view.glThread.requestExitAndWait();
	}
}
