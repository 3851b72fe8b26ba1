/*
 * Runs the whole wallpaper on its game and render threads and counts buffer swaps to know frames
 * were drawn. Before each test, a clock thread starts moving SystemClock with real time. tearDown
 * destroys any engine left in the field, then stops the clock; tests that destroy the engine
 * themselves clear the field first. start takes five swaps past its starting count as proof that
 * drawing runs.
 */
package ru.cylaren.easterwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import host.ShadowGLES10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cylaren.GameEngine.Parameter;
import ru.cylaren.GameEngine.SpriteBatchRenderer;
import ru.cylaren.GameEngine.SpriteRenderer;
import ru.cylaren.GameEngine.TextureData;

/**
 * The wallpaper running whole, as the start command runs it: game thread, render thread and the
 * stand-in GPU.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRunTest {
	private Thread clock;
	private EasterWallpaperEngine engine;

	@Before
	public void setUp() {
		clock = WallpaperStart.startClock();
	}

	@After
	public void tearDown() {
		if (engine != null) {
			WallpaperStart.destroy(engine);
		}
		clock.interrupt();
	}

	private void start(boolean preview) throws Exception {
		int swaps = WallpaperStart.swaps();
		engine = WallpaperStart.create(preview);
		WallpaperStart.show(engine);
		assertTrue(WallpaperStart.drawnAfter(swaps + 5));
	}

	/** A tap, then the frames that take it in. */
	private void tap(int x, int y) throws Exception {
		// A tap goes in as the wallpaper tap command in surface pixels, and three further swaps
		// give the game thread time to take it in.
		engine.onCommand("android.wallpaper.tap", x, y, 0, null, false);
		assertTrue(WallpaperStart.drawnAfter(WallpaperStart.swaps() + 3));
	}

	private TextureData backdrop() {
		// The backdrop's texture is reached through atlas frame 36 of the static sprites; its
		// loaded flag shows that the texture was loaded.
		return engine.engine.registry.frames[engine.statics.frameIndices[36]].texture;
	}

	@Test
	public void framesAreBuiltAndDrawnOnTheRenderThread() throws Exception {
		int draws = ShadowGLES10.drawCalls;
		start(false);
		assertTrue(engine.engine.renderQueue instanceof SpriteBatchRenderer);
		// More than 5 × 20 = 100 draw calls beyond the start, while at least five frames were
		// drawn.
		assertTrue(ShadowGLES10.drawCalls > draws + 5 * 20);
		assertTrue(backdrop().loaded);
	}

	@Test
	public void gles2IsDrawnWithShaders() throws Exception {
		Parameter gl = Parameter.getOrCreate("GL", 0.0f, "opengl version(0,1,2)");
		gl.intValue = 2;
		try {
			start(false);
			assertTrue(engine.engine.renderQueue instanceof SpriteRenderer);
			assertTrue(backdrop().loaded);
		} finally {
			// The GL parameter is shared by every lookup, so it goes back to 0 even when an
			// assertion fails.
			gl.intValue = 0;
		}
	}

	@Test
	public void tapCommandHitsTheEggUnderIt() throws Exception {
		start(false);
		tap(20, 100);
		assertEquals(0, engine.eggs[0].age);
		tap(307, 574);
		assertEquals(1, engine.eggs[0].age);
	}

	@Test(timeout = 20000)
	public void aWindowWithoutItsSurfaceLetsTheEngineHideAndEnd() throws Exception {
		engine = WallpaperStart.create(false);
		// The surface is released before the engine is shown, so the render thread has no surface
		// to draw on, yet hiding and destroying must still finish within 10 s.
		engine.getSurfaceHolder().getSurface().release();
		WallpaperStart.show(engine);
		WallpaperStart.pass(300);
		// Hiding waits for the render thread to pause, and destroying for it to end. Were it
		// stuck, only the timeout's interrupt would end those waits.
		long start = System.currentTimeMillis();
		WallpaperStart.destroy(engine);
		engine = null;
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void hidingStopsDrawingAndShowingResumesIt() throws Exception {
		start(false);
		engine.onVisibilityChanged(false);
		int swaps = WallpaperStart.swaps();
		WallpaperStart.pass(300);
		assertEquals(swaps, WallpaperStart.swaps());
		engine.onVisibilityChanged(true);
		assertTrue(WallpaperStart.drawnAfter(swaps + 5));
	}

	@Test
	public void previewSweepsTheOffsetsUntilDestroyed() throws Exception {
		start(true);
		OffsetAnimator animator = engine.animator;
		float parallax = engine.parallax;
		// it starts sweeping after 3 s
		for (int t = 0; t < 100 && engine.parallax == parallax; t++) {
			WallpaperStart.pass(100);
		}
		assertNotEquals(parallax, engine.parallax, 0f);
		WallpaperStart.destroy(engine);
		engine = null;
		// Destroying the engine must also end the animator thread.
		assertFalse(animator.isAlive());
	}
}
