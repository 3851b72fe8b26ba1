/*
 * Builds wallpaper frames one at a time on the test thread and reads which atlas frames each
 * holds. It uses them to check scrolling, landscape scaling, taps on eggs and critters, and
 * unlocking. State carries between frames in the engine's fields and in the prize key of the
 * Easter preferences, which a newly created engine reads. tearDown destroys every engine a test
 * made, not only the one in the field.
 */
package ru.cylaren.easterwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PixelFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import ru.cylaren.GameEngine.Animation;
import ru.cylaren.GameEngine.Frame2;
import ru.cylaren.GameEngine.GameView;
import ru.cylaren.GameEngine.Particle;
import ru.cylaren.GameEngine.TouchState;

/**
 * The wallpaper's frames, built one at a time on the test thread the way the game thread builds
 * them (SceneBuilder.buildFrame, which calls EasterWallpaperEngine.drawFrame).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperFrameTest {
	private final List<EasterWallpaperEngine> engines = new ArrayList<>();
	private EasterWallpaperEngine engine;

	/**
	 * Initialises the frame store so frames can be built here, and records the engine for
	 * tearDown.
	 */
	private EasterWallpaperEngine create(boolean preview) {
		EasterWallpaperEngine e = WallpaperStart.create(preview);
		e.engine.frames.init();
		engines.add(e);
		return e;
	}

	@Before
	public void setUp() {
		engine = create(false);
	}

	@After
	public void tearDown() {
		engines.forEach(EasterWallpaperEngine::onDestroy);
	}

	/** Builds one frame and returns the atlas frames it holds. */
	private static List<Integer> frame(EasterWallpaperEngine e) {
		GameView v = e.engine;
		v.sceneBuilder.beginFrame();
		v.sceneBuilder.buildFrame();
		v.renderQueue.clearPending();
		Frame2 f = v.frames.current();
		List<Integer> frames = new ArrayList<>();
		for (int i = 1; i < f.itemCount; i++) {
			frames.add(((Particle) f.items.get(i)).frame);
		}
		return frames;
	}

	private List<Integer> frame() {
		return frame(engine);
	}

	/**
	 * True if any one of the animation's frame indices is in the frame, whatever frame the
	 * animation is on.
	 */
	private static boolean drawn(List<Integer> frames, Animation a) {
		for (int i : a.frameIndices) {
			if (frames.contains(i)) {
				return true;
			}
		}
		return false;
	}

	/** A tap at x, y on the 480x800 surface, as the game thread reads it. */
	private void tap(float x, float y) {
		TouchState t = engine.engine.viewState.touch;
		t.downX = x / 480f;
		t.downY = 1f - y / 800f;
		t.tapped = true;
	}

	private int prize() {
		return engine.service.getSharedPreferences("Easter", Context.MODE_PRIVATE).getInt("prize", -1);
	}

	@Test
	public void scrollingMovesEachLayerAndWrapsIt() {
		int left = engine.statics.frameIndices[0];
		int third = engine.statics.frameIndices[11];
		// With a page step of 0.25, offset 0 shows the left screen's static sprite but not the
		// third screen's, and offset 0.5 swaps them.
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		assertTrue(frame().contains(left));
		assertFalse(frame().contains(third));
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		assertFalse(frame().contains(left));
		assertTrue(frame().contains(third));
		// at the last page the first screen of the front layer comes round again
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		// Offset 1 over step 0.25 gives parallax 1/0.25 = 4, and the front layer wraps back to its
		// first screen.
		assertEquals(4f, engine.parallax, 0f);
		assertTrue(frame().contains(left));
		assertFalse(frame().contains(third));
		// a launcher that gives no page step gets the 4 pages
		engine.onOffsetsChanged(1f, 0f, 0f, 0f, 0, 0);
		assertEquals(4f, engine.parallax, 0f);
		assertTrue(frame().contains(left));
	}

	@Test
	public void landscapeShrinksTheSceneToFit() {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGB_565, 800, 480);
		assertEquals(0.36f, engine.scale, 1e-6f);
		assertTrue(frame().contains(engine.statics.frameIndices[11]));
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGB_565, 480, 800);
		assertEquals(1f, engine.scale, 0f);
	}

	@Test
	public void threeTapsBreakAnEggWhichUnlocksTheNextCritter() {
		FlowerState egg = engine.eggs[0];
		// A tap away from the egg leaves its age at 0. Three taps on the egg step it through ages
		// 1 and 2, which draw the two cracks, then 3, while the break sprite plays until age
		// becomes 4.
		tap(20, 100);
		frame();
		assertEquals(0, egg.age);
		tap(307, 574);
		assertTrue(drawn(frame(), engine.eggCrack1));
		tap(307, 574);
		assertTrue(drawn(frame(), engine.eggCrack2));
		tap(307, 574);
		frame();
		assertEquals(3, egg.age);
		while (egg.age == 3) {
			assertTrue(drawn(frame(), egg.breakSprite));
		}
		assertEquals(4, egg.age);
		// The broken egg raises unlocked critters from 11 to 12 and saves prize 12. Critter 11
		// then moves in state 1 until state 2, where it sits at its home position.
		assertEquals(12, engine.unlockedCount);
		assertEquals(12, prize());
		FlockState critter = engine.critters[11];
		assertEquals(1, critter.state);
		for (int i = 0; i < 200 && critter.state == 1; i++) {
			frame();
		}
		assertEquals(2, critter.state);
		assertEquals(critter.homeX, critter.posX);
		assertEquals(critter.homeY, critter.posY);
		// the broken egg stays 300 steps of 30 ms, then it is whole again
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		frame();
		assertEquals(0, egg.age);
		assertEquals(12, create(false).unlockedCount);
	}

	@Test
	public void tappingASettledRabbitRestartsItsAnimation() {
		MainApp.instance.chargeCount++;
		FlockState rabbit = engine.critters[15];
		for (int i = 0; i < 10; i++) {
			frame();
		}
		assertTrue(rabbit.timer >= 10);
		tap(284, 600);
		frame();
		assertEquals(0, rabbit.timer);
	}

	@Test
	public void sparklesShowOnceEveryCritterIsUnlocked() {
		// The frame right after the charge is not checked; the flash is checked in the frame after
		// that.
		assertFalse(drawn(frame(), engine.rainbowFlash));
		MainApp.instance.chargeCount++;
		frame();
		assertTrue(drawn(frame(), engine.rainbowFlash));
	}

	@Test
	public void hintsShowAtElevenUnlockedOrInPreview() {
		// A fresh engine has 11 critters and shows both hints. A saved prize of 12 removes them
		// for a new engine, but preview still shows them.
		assertEquals(11, engine.unlockedCount);
		List<Integer> frame = frame();
		assertTrue(drawn(frame, engine.teach) && drawn(frame, engine.teachOne));
		engine.service.getSharedPreferences("Easter", Context.MODE_PRIVATE).edit().putInt("prize", 12).commit();
		EasterWallpaperEngine twelve = create(false);
		assertFalse(drawn(frame(twelve), twelve.teach));
		EasterWallpaperEngine preview = create(true);
		assertTrue(drawn(frame(preview), preview.teach));
	}

	@Test
	public void paymentUnlocksAllAndResetReturnsToTheFirstEleven() {
		MainApp.instance.chargeCount++;
		frame();
		assertEquals(19, engine.unlockedCount);
		assertEquals(19, prize());
		assertEquals(2, engine.critters[18].state);
		// countTap drops the count back to 11 on the next frame, so critter 10 stays settled and
		// critter 11 returns to state 0.
		MainApp.instance.countTap();
		frame();
		assertEquals(11, engine.unlockedCount);
		assertEquals(11, prize());
		assertEquals(2, engine.critters[10].state);
		assertEquals(0, engine.critters[11].state);
	}
}
