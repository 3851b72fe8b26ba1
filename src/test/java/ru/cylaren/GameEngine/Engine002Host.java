package ru.cylaren.GameEngine;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.UFT.easterwallpaper.R;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Test host of an embedded 002 GameEngine (no view): it forces the GL version through the
 * settings, drives the renderer's callbacks as a host's render thread would, moves the paused
 * clock on, and keeps a copy of each frame the renderer drew.
 */
class Engine002Host {

	final GameEngine engine;
	final List<DisplayList.Primitive[]> drawn = new ArrayList<DisplayList.Primitive[]>();

	/** Builds the engine over the app's atlases, on GL version glVersion. */
	Engine002Host(Context context, int glVersion) throws Exception {
		setGL(glVersion);
		engine = new GameEngine(context, R.drawable.class, R.xml.class);
	}

	/** Loads GL=glVersion as a saved setting, as a game does before it builds the engine. */
	static void setGL(int glVersion) throws Exception {
		XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
		xml.setInput(new StringReader("<cvars><float name=\"GL\" value=\"" + glVersion + "\" summary=\"gl\"/></cvars>"));
		CVar.load(xml);
	}

	static Scene.Actor add(GameEngine engine, int type, float x, float y, float w, float h, float mass) {
		Scene.Actor.CreateData data = new Scene.Actor.CreateData();
		data.type = type;
		data.x = x;
		data.y = y;
		data.w = w;
		data.h = h;
		data.mass = mass;
		GameObject o = new GameObject();
		o.mSceneObj = engine.mScene.createSceneObject(data, engine.getNumActors());
		o.mSceneObj.anim = engine.animMgr.getAnim(R.xml.statics);
		engine.add(o);
		return o.mSceneObj;
	}

	void start(Context context, int width, int height) {
		engine.onResume(context);
		engine.renderer.onSurfaceCreated(null, null);
		engine.renderer.onSurfaceChanged(null, width, height);
	}

	/** Draws the next frame the engine thread builds and returns a copy of its primitives. */
	DisplayList.Primitive[] frame() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		DisplayList.Frame f;
		while ((f = engine.renderer.mFramesToRender.peek()) == null) {
			assertTrue("no frame built", System.currentTimeMillis() < deadline);
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(40));
			Thread.sleep(1);
		}
		DisplayList.Primitive[] copy = new DisplayList.Primitive[f.mNumPrimitives];
		for (int i = 0; i < copy.length; i++) {
			DisplayList.Primitive p = (DisplayList.Primitive) f.mList.get(i), c = new DisplayList.Primitive();
			c.x = p.x; c.y = p.y; c.z = p.z; c.w = p.w; c.h = p.h; c.angle = p.angle;
			c.tex = p.tex; c.tex2 = p.tex2; c.frame = p.frame; c.renderLayer = p.renderLayer;
			c.isOverlay = p.isOverlay; c.color = p.color;
			copy[i] = c;
		}
		engine.renderer.onDrawFrame(null);
		drawn.add(copy);
		return copy;
	}

	DisplayList.Primitive[] frames(int n) throws InterruptedException {
		DisplayList.Primitive[] last = null;
		while (n-- > 0)
			last = frame();
		return last;
	}

	void pause() {
		withClockRunning(new Runnable() {
			public void run() {
				engine.onPause();
			}
		});
	}

	void stop() {
		pause();
		engine.onDestroy();
	}

	/**
	 * Runs r with the paused clock moving on, as time passes on a device: GameEngine.onPause
	 * joins the engine thread, which may be pacing itself on the clock.
	 */
	static void withClockRunning(Runnable r) {
		final boolean[] done = { false };
		Thread clock = new Thread() {
			@Override
			public void run() {
				while (!done[0]) {
					ShadowSystemClock.advanceBy(Duration.ofMillis(10));
					try { Thread.sleep(2); } catch (InterruptedException e) { }
				}
			}
		};
		clock.start();
		try {
			r.run();
		} finally {
			done[0] = true;
		}
	}
}
