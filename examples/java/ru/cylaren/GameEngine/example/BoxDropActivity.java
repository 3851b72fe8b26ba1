/*
 * Builds a GameEngine and loads three animations: box, egg and puff. It sets gravity, adds a
 * static ground slab and one falling box, and connects a collision listener and an engine
 * listener. The engine then calls the listener for each update, HUD pass and render. ENGOnUpdate
 * starts a frame timer that ENGOnRender stops before summarising the scene's new frame. The
 * counters and frame list are shared with code running outside the engine's callbacks, such as
 * BoxDropExample, and Activity lifecycle calls are forwarded to the engine.
 */
package ru.cylaren.GameEngine.example;

import android.app.Activity;
import android.os.Bundle;

import com.UFT.easterwallpaper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.DisplayList;
import ru.cylaren.GameEngine.GameEngine;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.HUD;
import ru.cylaren.GameEngine.Profiler;
import ru.cylaren.GameEngine.Scene;
import ru.cylaren.GameEngine.SoundItem;

/**
 * Example of the 002 engine: a box drops under gravity onto the ground and the camera follows it,
 * shaking and leaving a fading puff where a box lands. The HUD shows a button that drops one more
 * box (with its click sound) and the number of landings; an egg sprite is drawn every frame. Each
 * built frame is summarised in frames.
 */
public class BoxDropActivity extends Activity {

	public GameEngine engine;
	/**
	 * Synchronized so that the test thread can read while the engine's callbacks keep appending.
	 */
	public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	public volatile int landings = 0;
	public volatile int clicks = 0;
	public Scene.Actor box;
	final Counter boxUpdates = new Counter();
	final Profiler profiler = new Profiler();
	AnimationMgr.Anim boxAnim, eggAnim, puffAnim;

	/** Counts the frames in which its object was simulated. */
	static class Counter extends GameObject.Component {
		int updates = 0;
		@Override
		public void update(float ft, GameObject go) { updates++; }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new GameEngine(this, R.drawable.class, R.xml.class);
		boxAnim = engine.animMgr.getAnim(R.xml.statics);
		eggAnim = engine.animMgr.getAnim(R.xml.egg1);
		puffAnim = engine.animMgr.getAnim(R.xml.rainbow_flash);
		engine.hud.font = boxAnim;
		engine.hud.select_snd = new SoundItem(engine.soundSys);
		engine.hud.select_snd.soundId = 1; // a SoundPool sound id

		engine.mScene.setGravity(0, -9.8f);
		// The ground slab has mass 0, which is how the collision listener tells it apart from the
		// falling box.
		add(Scene.BOX, 30, 20, 40, 2, 0);
		// The ground took index 0, because add passes getNumActors() as the index before
		// engine.add, so this box is actor 1.
		box = add(Scene.BOX, 30, 40, 2, 2, 1);
		engine.getActorByIndex(1).add(boxUpdates);
		engine.mScene.mCamera.setFollow(box);
		engine.addCollisionListener(-1, -1, new GameEngine.CollisionListener() {
			@Override
			public void onEvent(GameObject a, GameObject b) {
				// When both bodies have mass, as with two boxes, a is used. The puff is placed 1
				// unit below its centre.
				Scene.Actor falling = a.mSceneObj.mass > 0 ? a.mSceneObj : b.mSceneObj;
				landings++;
				engine.mScene.mCamera.shake(0.2f);
				engine.mScene.doDissolveSprite(puffAnim, falling.x, falling.y - 1, 0, 3, 3, -2);
			}
		});

		engine.setListener(new GameEngine.Listener(engine) {
			@Override
			public boolean ENGOnUpdate(float ft) {
				profiler.startTime("frame");
				return false;
			}

			@Override
			public int ENGOnHUD(HUD h) {
				// The egg sprite is queued on every HUD pass.
				engine.mScene.doSprite(eggAnim, 0, 24, 23, 0, 2, 3, 1, 0xffffffff);
				if (h.context.doButton(0.85f, 0.9f, 0.2f, 0.1f, boxAnim)) {
					clicks++;
					// Each click spawns a box 1 unit right of and 15 units above the followed box.
					add(Scene.BOX, box.x + 1, box.y + 15, 2, 2, 1);
				}
				h.context.setColor(0xffffff00);
				h.context.doText(String.valueOf(landings), 0.1f, 0.9f, 0.05f, 0.05f, true);
				return 30;
			}

			@Override
			public void ENGOnRender() {
				profiler.stopTimeAvg("frame");
				DisplayList.Frame f = engine.mScene.newFrame;
				// Element 0 is the camera primitive, so overlays are counted from index 1.
				Object[] prims = f.mList.toArray();
				DisplayList.Primitive camera = (DisplayList.Primitive) prims[0];
				int overlays = 0;
				for (int i = 1; i < f.mNumPrimitives; i++) {
					if (((DisplayList.Primitive) prims[i]).isOverlay) overlays++;
				}
				frames.add(String.format("frame %d: %d primitives (%d HUD), camera (%.1f, %.1f), box (%.2f, %.2f) angle %.2f simulated %d times, landings %d, clicks %d",
						frames.size(), f.mNumPrimitives, overlays, camera.x, camera.y, box.x, box.y, box.angle, boxUpdates.updates, landings, clicks));
			}
		});
		setContentView(engine.mView);
	}

	/**
	 * Every actor gets boxAnim, and its scene index equals the engine's actor count before it is
	 * added.
	 */
	Scene.Actor add(int type, float x, float y, float w, float h, float mass) {
		Scene.Actor.CreateData data = new Scene.Actor.CreateData();
		data.type = type;
		data.x = x;
		data.y = y;
		data.w = w;
		data.h = h;
		data.mass = mass;
		GameObject o = new GameObject();
		o.mSceneObj = engine.mScene.createSceneObject(data, engine.getNumActors());
		o.mSceneObj.anim = boxAnim;
		engine.add(o);
		return o.mSceneObj;
	}

	public String profile() {
		return engine.renderer.getClass().getSimpleName() + ", frame time avg " + profiler.getTimeRec("frame").getValue()
				+ " ms, textures loaded " + engine.getNumLoadedTextures();
	}

	@Override
	protected void onResume() {
		super.onResume();
		engine.onResume(this);
	}

	@Override
	protected void onPause() {
		// The engine is paused before the Activity, and in onResume it resumes after the Activity.
		engine.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		engine.onDestroy();
		super.onDestroy();
	}
}
