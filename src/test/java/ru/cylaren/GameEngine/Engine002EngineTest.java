package ru.cylaren.GameEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.UFT.easterwallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 002 engine embedded with no view (the test is the host, see Engine002Host), on GL2Render:
 * the engine thread, the scene, physics, sprites, camera, HUD and sound, checked in the frames the
 * renderer draws.
 */
@RunWith(RobolectricTestRunner.class)
public class Engine002EngineTest {

	Context context = RuntimeEnvironment.getApplication();
	Engine002Host host;
	GameEngine engine;
	AnimationMgr.Anim statics;

	/** Records the callbacks; hud runs in ENGOnHUD. */
	class Recorder extends GameEngine.Listener {
		int resumed, surfaceChanged, updates, huds, renders, paused;
		Runnable hud;
		HUD.Context c;
		Recorder() { super(engine); }
		@Override public void ENGOnResumed() { resumed++; }
		@Override public void ENGOnPaused() { paused++; }
		@Override public void ENGOnSurfaceChanged(GameEngine.InputEvent ev) { super.ENGOnSurfaceChanged(ev); surfaceChanged++; }
		@Override public boolean ENGOnUpdate(float ft) { updates++; return false; }
		@Override public int ENGOnHUD(HUD h) { huds++; c = h.context; if (hud != null) hud.run(); return 30; }
		@Override public void ENGOnRender() { renders++; }
	}

	/** Counts the calls an object's components get. */
	static class Calls extends GameObject.Component {
		int updates, activations, deactivations;
		@Override public void update(float ft, GameObject go) { updates++; }
		@Override public void activate(GameObject go) { activations++; }
		@Override public void deactivate(GameObject go) { deactivations++; }
	}

	Recorder listener;

	@Before
	public void setUp() throws Exception {
		host = new Engine002Host(context, 2);
		engine = host.engine;
		statics = engine.animMgr.getAnim(R.xml.statics);
		listener = new Recorder();
		engine.setListener(listener);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void embeddedEngineRunsListenerAndSceneEveryFrameOnGL2() throws Exception {
		assertTrue(engine.renderer instanceof GL2Render);
		assertNull(engine.mView);
		host.start(context, 480, 800);
		DisplayList.Primitive[] frame = host.frames(3);
		// slot 0 is the camera: 60 wide, and 100 high on a 480x800 surface
		assertEquals(60f, frame[0].w, 0);
		assertEquals(100f, frame[0].h, 0.01f);
		assertEquals(1, listener.resumed);
		assertEquals(1, listener.surfaceChanged);
		assertTrue(listener.updates >= 3 && listener.huds >= 3 && listener.renders >= 2);
		host.stop();
		assertEquals(1, listener.paused);
	}

	@Test
	public void boxFallsOntoGroundWithCollisionEventsAndActivation() throws Exception {
		engine.mScene.setGravity(0, -9.8f);
		Scene.Actor ground = Engine002Host.add(engine, Scene.BOX, 30, 20, 40, 2, 0);
		Scene.Actor box = Engine002Host.add(engine, Scene.BOX, 30, 25, 2, 2, 1);
		Scene.Actor ball = Engine002Host.add(engine, Scene.CIRCLE, 10, 4, 1, 1, 1);
		Engine002Host.add(engine, Scene.BOX, 1000, 25, 2, 2, 1);
		Calls boxCalls = new Calls(), ballCalls = new Calls(), farCalls = new Calls();
		engine.getActorByIndex(1).add(boxCalls);
		engine.getActorByIndex(2).add(ballCalls);
		engine.getActorByIndex(3).add(farCalls);
		final List<GameObject[]> hits = new ArrayList<GameObject[]>();
		engine.addCollisionListener(-1, -1, new GameEngine.CollisionListener() {
			@Override public void onEvent(GameObject a, GameObject b) { hits.add(new GameObject[] { a, b }); }
		});
		host.start(context, 480, 800);
		DisplayList.Primitive[] frame = host.frames(60);

		// resting on the ground's top (21) with its half height 1
		assertEquals(22f, box.y, 0.05f);
		assertEquals(30f, box.x, 0.05f);
		assertFalse(hits.isEmpty());
		GameObject[] hit = hits.get(0);
		assertTrue(hit[0].mSceneObj == box && hit[1].mSceneObj == ground || hit[0].mSceneObj == ground && hit[1].mSceneObj == box);
		assertEquals(1, boxCalls.activations);
		assertEquals(0, boxCalls.deactivations);
		assertTrue(boxCalls.updates >= 60);
		// the ball fell out of the active area below the camera; the far box was never in it
		assertEquals(1, ballCalls.deactivations);
		assertTrue(ball.y < 3);
		assertEquals(0, farCalls.activations);
		assertEquals(0, farCalls.updates);
		// camera, ground and box are drawn
		assertEquals(3, frame.length);
		assertEquals(box.y, frame[2].y, 0.2f);

		assertEquals(4, engine.getNumActors());
		assertSame(box, engine.getActorByIndex(1).mSceneObj);
		host.pause();
		engine.clear();
		assertEquals(0, engine.getNumActors());
		assertEquals(0, engine.mScene.mPhysics.aabbCast(new float[] { -1000, -1000, 1000, 1000 }, -1, 0, new int[8], 8));
	}

	@Test
	public void spritesAndFadingEffectSprites() throws Exception {
		final AnimationMgr.Anim egg = engine.animMgr.getAnim(R.xml.egg1);
		listener.hud = new Runnable() {
			public void run() {
				engine.mScene.doSprite(egg, 2, 20, 30, 0, 2, 3, 1, 0xff00ff00);
				if (listener.huds == 1) {
					engine.mScene.doSetCurSpriteTimeStep(0.25f);
					engine.mScene.doSetCurSpriteColor(0xffff0000);
					engine.mScene.doDissolveSprite(egg, 30, 30, 0, 4, 2, -1);
					engine.mScene.doSetCurSpriteTimeStep(0.5f);
					engine.mScene.doDissolveSprite2d(egg, 0.5f, 0.5f, 0.1f, 0.1f, -2, 3f, 2f);
				}
			}
		};
		host.start(context, 480, 800);
		host.frames(7);
		// The atlas' third fragment, with its texture, in the world at the camera's scale
		DisplayList.Primitive sprite = host.drawn.get(0)[1];
		assertEquals(egg.frames[2], sprite.frame);
		assertNotNull(sprite.tex);
		assertSame(engine.animMgr.mFragments[egg.frames[2]].tex, sprite.tex);
		assertFalse(sprite.isOverlay);
		assertEquals(0xff00ff00, sprite.color);
		assertEquals(3f, sprite.h, 0);

		// Effect sprites are drawn from the next frame on, sorted by |layer| around the sprite,
		// fade by their time step and then go.
		int[] lengths = new int[7];
		for (int i = 0; i < 7; i++)
			lengths[i] = host.drawn.get(i).length;
		assertArrayEquals(new int[] { 2, 4, 4, 4, 3, 3, 2 }, lengths);
		DisplayList.Primitive[] second = host.drawn.get(1), third = host.drawn.get(2);
		assertEquals(0xffff0000, second[1].color);
		assertEquals(2f, second[1].h, 0);
		assertEquals(0xbfbf0000, third[1].color);
		assertSame(sprite.tex, second[2].tex);
		// the 2d one is relative to the camera and grows to 3 times its size at twice the speed
		assertTrue(second[3].isOverlay);
		assertEquals(30f, second[3].x, 0.01f);
		assertEquals(6f, second[3].w, 0.01f);
		assertEquals(18f, third[3].w, 0.01f);
		assertEquals(0x7f7f7f7f, third[3].color);
		// GL2Render hands the count of uploaded textures back in the frames
		assertTrue(engine.getNumLoadedTextures() > 0);
	}

	@Test
	public void cameraFollowsForcedTargetShakesAndResizes() throws Exception {
		Camera camera = engine.mScene.mCamera;
		camera.setFollow(Engine002Host.add(engine, Scene.BOX, 40, 50, 2, 2, 0));
		host.start(context, 480, 800);
		DisplayList.Primitive[] frame = host.frames(100);
		assertEquals(40f, frame[0].x, 0.1f);
		assertEquals(50f, frame[0].y, 0.1f);
		assertEquals(-48f, frame[0].z, 0.1f);

		// one update toward x 100 instead of 40: 2 * 60 * 0.03 = 3.6 further
		camera.forceTarget(100, 0);
		assertEquals(43.6f, maxCameraX(3), 0.1f);
		host.frames(60);
		camera.shake(1);
		assertTrue(maxCameraX(3) > 40.5f);

		engine.renderer.onSurfaceChanged(null, 800, 480);
		frame = host.frames(3);
		assertEquals(36f, frame[0].h, 0.01f);
		assertEquals(36f, engine.hud.sh, 0.01f);
	}

	float maxCameraX(int frames) throws InterruptedException {
		float max = -1000;
		while (frames-- > 0)
			max = Math.max(max, host.frame()[0].x);
		return max;
	}

	@Test
	public void hudWidgetsTakeTouchesMoveBackKeyAndPlayTheClickSound() throws Exception {
		final boolean[] seen = new boolean[2];
		final float[] slider = { 0.2f };
		SoundItem click = new SoundItem(engine.soundSys);
		click.soundId = 7;
		engine.hud.select_snd = click;
		engine.hud.font = statics;
		listener.hud = new Runnable() {
			public void run() {
				HUD.Context c = listener.c;
				c.setRenderLayer(-3);
				c.setColor(0x80ff0000);
				c.doPicture(0.5f, 0.5f, 0.2f, 0.1f, statics);
				seen[0] |= c.doButton(0.85f, 0.9f, 0.2f, 0.1f, statics);
				c.setFrame(1);
				c.doText("12", 0.5f, 0.2f, 0.05f, 0.05f, false);
				slider[0] = c.doVSlider(0.1f, 0.5f, 0.1f, 0.4f, statics, statics, slider[0]);
				seen[1] |= c.wasKeyBack;
			}
		};
		host.start(context, 480, 800);
		DisplayList.Primitive[] f = host.frames(2);
		// camera, the layer 0 widgets in call order, then the picture on layer -3
		assertEquals(7, f.length);
		assertEquals(statics.frames[0], f[1].frame);
		assertEquals(statics.frames[16], f[2].frame);
		assertEquals(27f, f[2].x, 0.01f);
		assertEquals(statics.frames[17], f[3].frame);
		assertEquals(38f, f[5].y, 0.01f);
		DisplayList.Primitive picture = f[6];
		assertTrue(picture.isOverlay);
		assertEquals(-3, picture.renderLayer);
		assertEquals(0x80ff0000, picture.color);
		assertEquals(12f, picture.w, 0.01f);
		assertEquals(50f, picture.y, 0.01f);
		assertEquals(0xffffffff, f[1].color);
		assertFalse(seen[0]);

		// a tap on the button, a drag to the slider's middle, the back key
		engine.onTouch(408, 80, 0);
		engine.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 48, 400, 0));
		assertTrue(engine.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		host.frames(3);
		assertTrue(seen[0]);
		assertTrue(seen[1]);
		assertEquals(0.5f, slider[0], 0.001f);
		boolean pressedLook = false;
		for (DisplayList.Primitive[] frame : host.drawn)
			pressedLook |= frame[1].frame == statics.frames[1];
		assertTrue(pressedLook);

		// the click went to the engine's sound system, which stops its streams on clear
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(
				Shadow.extract(ReflectionHelpers.getField(engine.soundSys, "soundPool")), "playedSounds");
		assertTrue(played.contains(new ShadowSoundPool.Playback(7, 1, 1, 1, 0, 1)));
		assertTrue(engine.soundSys.loopStarted);
		host.pause();
		engine.clear();
		assertFalse(engine.soundSys.loopStarted);
	}
}
