/*
 * Stand-in (test host only) for the device's EGL: android-all's com.google.android.gles_jni.EGLImpl
 * binds the native EGL library, which does not exist under Robolectric. EGLContext.getEGL() and
 * EGL10 are not instrumented by Robolectric (javax.*), so this class, first on the test class
 * path, takes the real one's place. It offers one display with a GLES 1 config (RGB565, depth 16)
 * and, when the engine's "GL" setting (Parameter "GL" of the 001 engine, CVar "GL" of the 002
 * engine) asks for 2, a GLES 2 config too; contexts, window surfaces (while the holder's Surface
 * is valid), make-current and swaps succeed. It draws nothing; it counts the buffer swaps (frames
 * presented).
 */
package com.google.android.gles_jni;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

	/** Buffer swaps since the start of the process. */
	public static volatile int swaps;

	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES_BIT = 1;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_WINDOW_BIT = 4;

	static final class Config extends EGLConfig {
		final int[] attribs;

		Config(int id, int renderableType) {
			attribs = new int[] {EGL_CONFIG_ID, id, EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5,
					EGL_ALPHA_SIZE, 0, EGL_BUFFER_SIZE, 16, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0,
					EGL_SURFACE_TYPE, EGL_WINDOW_BIT, EGL_RENDERABLE_TYPE, renderableType};
		}

		int get(int attribute) {
			for (int i = 0; i < attribs.length; i += 2) {
				if (attribs[i] == attribute) {
					return attribs[i + 1];
				}
			}
			return -1;
		}
	}

	private static final Config GLES1 = new Config(1, EGL_OPENGL_ES_BIT);
	private static final Config GLES2 = new Config(2, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT);
	private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);

	private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);
	private long nextHandle = 1;

	/**
	 * The engine's own "GL" setting, read from the app's class loader (the thread's context
	 * loader under Robolectric); 0 when it is not set.
	 */
	private static int glSetting() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String[][] settings = {{"ru.cylaren.GameEngine.Parameter", "registry", "intValue"},
				{"ru.cylaren.GameEngine.CVar", "sCVars", "ival"}};
		int result = 0;
		for (String[] s : settings) {
			try {
				Map<?, ?> registry = (Map<?, ?>) Class.forName(s[0], true, loader).getField(s[1]).get(null);
				Object value = registry.get("GL");
				if (value != null) {
					Field f = value.getClass().getField(s[2]);
					result = Math.max(result, f.getInt(value));
				}
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			}
		}
		return result;
	}

	/**
	 * Whether a SurfaceHolder's Surface is valid, read through the app's own classes; true for any
	 * other window, and for Robolectric's SurfaceView holder, which has no Surface.
	 */
	private static boolean surfaceValid(Object window) {
		try {
			Class<?> holder = Class.forName("android.view.SurfaceHolder", false, window.getClass().getClassLoader());
			if (!holder.isInstance(window)) {
				return true;
			}
			Object surface = holder.getMethod("getSurface").invoke(window);
			return surface == null || (Boolean) surface.getClass().getMethod("isValid").invoke(surface);
		} catch (ReflectiveOperationException e) {
			return true;
		}
	}

	private Config[] configs() {
		return glSetting() == 2 ? new Config[] {GLES1, GLES2} : new Config[] {GLES1};
	}

	private boolean fail(int code) {
		error.set(code);
		return false;
	}

	@Override
	public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return DISPLAY;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		return display == DISPLAY || fail(EGL_BAD_DISPLAY);
	}

	/**
	 * Sizes are minimums, the renderable and surface types are bit masks, EGL_DONT_CARE matches
	 * anything. With no array given, numConfig gets the number of matches.
	 */
	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
			int[] numConfig) {
		if (display != DISPLAY) {
			return fail(EGL_BAD_DISPLAY);
		}
		int found = 0;
		for (Config c : configs()) {
			boolean match = true;
			for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
				int want = attribList[i + 1];
				int have = c.get(attribList[i]);
				if (want == EGL_DONT_CARE) {
					continue;
				}
				if (attribList[i] == EGL_RENDERABLE_TYPE || attribList[i] == EGL_SURFACE_TYPE) {
					match &= (have & want) == want;
				} else if (attribList[i] == EGL_CONFIG_ID) {
					match &= have == want;
				} else if (have != -1) {
					match &= have >= want;
				}
			}
			if (match) {
				if (configs == null) {
					found++;
				} else if (found < configSize) {
					configs[found++] = c;
				}
			}
		}
		if (numConfig != null) {
			numConfig[0] = found;
		}
		return true;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		return eglChooseConfig(display, null, configs, configSize, numConfig);
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (!(config instanceof Config)) {
			return fail(EGL_BAD_CONFIG);
		}
		int v = ((Config) config).get(attribute);
		if (v == -1) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = v;
		return true;
	}

	/**
	 * A client version 2 context needs a GLES 2 config.
	 */
	@Override
	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
			int[] attribList) {
		if (!(config instanceof Config)) {
			fail(EGL_BAD_CONFIG);
			return EGL_NO_CONTEXT;
		}
		for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
			if (attribList[i] == EGL_CONTEXT_CLIENT_VERSION && attribList[i + 1] == 2
					&& (((Config) config).get(EGL_RENDERABLE_TYPE) & EGL_OPENGL_ES2_BIT) == 0) {
				fail(EGL_BAD_CONFIG);
				return EGL_NO_CONTEXT;
			}
		}
		return new EGLContextImpl(nextHandle++);
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	/**
	 * Any native window is taken; there is nothing to draw on.
	 */
	@Override
	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
			int[] attribList) {
		if (nativeWindow == null) {
			fail(EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		// As on a device, a holder whose Surface is released has no native window.
		if (!surfaceValid(nativeWindow)) {
			throw new IllegalArgumentException("the window's Surface is not valid");
		}
		return new EGLSurfaceImpl(nextHandle++);
	}

	@Override
	public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return new EGLSurfaceImpl(nextHandle++);
	}

	@Override
	public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap,
			int[] attribList) {
		return new EGLSurfaceImpl(nextHandle++);
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (surface == null || surface == EGL_NO_SURFACE) {
			return fail(EGL_BAD_SURFACE);
		}
		swaps++;
		return true;
	}

	@Override
	public int eglGetError() {
		int e = error.get();
		error.set(EGL_SUCCESS);
		return e;
	}

	/*
	 * The project calls none of the methods below.
	 */
	@Override
	public EGLContext eglGetCurrentContext() {
		return EGL_NO_CONTEXT;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		return EGL_NO_DISPLAY;
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return EGL_NO_SURFACE;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		return null;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return fail(EGL_BAD_ATTRIBUTE);
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return fail(EGL_BAD_ATTRIBUTE);
	}

	@Override
	public boolean eglReleaseThread() {
		return true;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	@Override
	public boolean eglWaitGL() {
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
