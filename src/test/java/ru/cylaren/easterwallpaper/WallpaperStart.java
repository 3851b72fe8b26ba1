package ru.cylaren.easterwallpaper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import host.ShadowGLES10;
import host.ShadowWallpaperEngine;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import javax.microedition.khronos.egl.EGLContext;

/**
 * The start command: runs the wallpaper as its host would and prints what the engine did.
 *
 *   mvn -q test -Dtest=WallpaperStart -Dtaps=307,574,307,574,307,574 -Doffsets=0.5 -Dseconds=3
 *
 * taps: x,y pairs in surface pixels (480x800); egg 1 is at 307,574, egg 2 at 2215,471 and egg 3 at
 * 1124,504 of the 5-screen-wide scene (scrolled by offsets). offsets: home-screen x offsets (0..1,
 * 5 pages). seconds: how long it runs after the taps. preview=true runs it as the picker's
 * preview.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	private static int[] numbers(String list) {
		return list == null || list.isEmpty() ? new int[0]
				: Arrays.stream(list.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
	}

	/**
	 * Buffer swaps counted by the stand-in GPU (com.google.android.gles_jni.EGLImpl), which lives
	 * outside Robolectric's class loader, as EGLContext does.
	 */
	static int swaps() throws ReflectiveOperationException {
		return EGLContext.getEGL().getClass().getField("swaps").getInt(null);
	}

	/**
	 * Waits, up to 30 s, until the stand-in GPU has swapped more than count times; returns
	 * whether it did.
	 */
	static boolean drawnAfter(int count) throws Exception {
		for (int t = 0; t < 3000 && swaps() <= count; t++) {
			pass(10);
		}
		return swaps() > count;
	}

	/** The stand-in GPU's counts when this run started. */
	private static int swaps0;
	private static int draws0;

	private static String state(EasterWallpaperEngine e) throws ReflectiveOperationException {
		int[] ages = Arrays.stream(e.eggs).mapToInt(f -> f.age).toArray();
		int[] critters = Arrays.stream(e.critters).mapToInt(f -> f.state).toArray();
		int prize = e.service.getSharedPreferences("Easter", Context.MODE_PRIVATE).getInt("prize", -1);
		// Every frame built goes through the one-slot queue to the render thread, which draws it
		// and swaps; the stand-in GPU counts the swaps and the draw calls, one per sprite.
		int frames = swaps() - swaps0;
		int sprites = ShadowGLES10.drawCalls - draws0;
		return "frames built and drawn " + frames + ", sprites drawn " + sprites
				+ (frames > 0 ? " (" + sprites / frames + " per frame)" : "")
				+ ", sprites in the last frame " + (e.engine.frames.current().itemCount - 1)
				+ "\n  egg ages " + Arrays.toString(ages) + ", unlocked critters " + e.unlockedCount
				+ " (states " + Arrays.toString(critters) + "), saved prize " + prize;
	}

	/**
	 * The engine times its frames with SystemClock, which under Robolectric stands still unless
	 * the host moves it: this host moves it on with real time, as a device's clock runs.
	 */
	static Thread startClock() {
		Thread clock = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(5);
					ShadowSystemClock.advanceBy(Duration.ofMillis(5));
				}
			} catch (InterruptedException e) {
			}
		}, "host clock");
		clock.setDaemon(true);
		clock.start();
		return clock;
	}

	/**
	 * Lets ms pass, then runs what is due on the main looper.
	 */
	static void pass(long ms) throws InterruptedException {
		Thread.sleep(ms);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * What the system does when the wallpaper is picked: the service makes the engine, which is
	 * created on the engine's own surface holder.
	 */
	static EasterWallpaperEngine create(boolean preview) {
		EasterWallpaperService service = Robolectric.setupService(EasterWallpaperService.class);
		EasterWallpaperEngine engine = (EasterWallpaperEngine) service.onCreateEngine();
		((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(preview);
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/**
	 * Gives the engine a 480x800 surface and shows it.
	 */
	static void show(EasterWallpaperEngine engine) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
		engine.onVisibilityChanged(true);
	}

	/**
	 * Hides the engine, takes its surface away and destroys it.
	 */
	static void destroy(EasterWallpaperEngine engine) {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}

	@Test
	public void run() throws Exception {
		int[] taps = numbers(System.getProperty("taps", ""));
		String[] offsets = System.getProperty("offsets", "").isEmpty() ? new String[0]
				: System.getProperty("offsets").split(",");
		long seconds = Long.parseLong(System.getProperty("seconds", "3"));

		Thread clock = startClock();
		// Robolectric has started the app (MainApp) from the manifest.
		System.out.println("app " + MainApp.instance.getClass().getSimpleName() + " started");
		EasterWallpaperEngine engine = create(Boolean.getBoolean("preview"));
		swaps0 = swaps();
		draws0 = ShadowGLES10.drawCalls;
		show(engine);
		drawnAfter(swaps0);
		System.out.println("engine created (" + (engine.engine.useGles1 ? "GLES1" : "GLES2")
				+ ", GPU " + EGLContext.getEGL().getClass().getName() + "), given a 480x800 surface, visible");
		pass(1000);
		System.out.println("first frame drawn, after 1 s more: " + state(engine));

		for (String o : offsets) {
			engine.onOffsetsChanged(Float.parseFloat(o), 0, 0.25f, 0, 0, 0);
			drawnAfter(swaps() + 3);
			System.out.println("offset " + o + " (parallax " + engine.parallax + "): " + state(engine));
		}
		for (int i = 0; i + 1 < taps.length; i += 2) {
			engine.onCommand("android.wallpaper.tap", taps[i], taps[i + 1], 0, null, false);
			drawnAfter(swaps() + 3);
			System.out.println("tap " + taps[i] + "," + taps[i + 1] + ": " + state(engine));
		}

		pass(seconds * 1000);
		System.out.println("after " + seconds + " s more: " + state(engine));
		destroy(engine);
		clock.interrupt();
		System.out.println("hidden and destroyed: " + state(engine));
	}
}
