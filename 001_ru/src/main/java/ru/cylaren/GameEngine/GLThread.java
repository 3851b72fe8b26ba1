package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render thread. It makes the EGL context and window surface through the config chooser and the
 * factories, and drives a GLRenderer2: onSurfaceCreated after a new context, onSurfaceChanged after a new
 * surface or size, onDrawFrame then a buffer swap per frame, onSurfaceDestroyed when the surface
 * goes. Render mode 1 draws
 * continuously, 0 only when requested. All state changes happen under
 * GLSurfaceView.sThreadManager.
 */
final class GLThread extends Thread
{
	private static final GLThreadManager sThreadManager = GLSurfaceView.sThreadManager;

	private final EglConfigSource configChooser;
	private final EglContextFactory contextFactory;
	private final EglSurfaceFactory surfaceFactory;
	private final Object window;
	private final GLRenderer2 renderer;
	boolean preserveContextOnPause;

	EGL10 egl;
	EGLDisplay display;
	EGLConfig eglConfig;
	EGLContext eglContext;
	EGLSurface eglSurface;
	GL10 gl;

	boolean exited;
	private boolean shouldExit;
	private boolean requestPaused;
	private boolean paused;
	private boolean hasSurface;
	private boolean haveEglContext;
	private boolean haveEglSurface;
	private boolean requestRender = true;
	private boolean sizeChanged = true;
	private int renderMode = 1;
	private int width;
	private int height;

	GLThread(GLSurfaceView view, GLRenderer2 renderer)
	{
		this(view.eglConfigChooser, view.eglContextProvider, view.eglSurfaceProvider, view.getHolder(), renderer);
		preserveContextOnPause = view.preserveContextOnPause;
	}

	/**
	 * window is handed to the surface factory as the native window.
	 */
	GLThread(EglConfigSource configChooser, EglContextFactory contextFactory,
			EglSurfaceFactory surfaceFactory, Object window, GLRenderer2 renderer)
	{
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.window = window;
		this.renderer = renderer;
	}

	@Override
	public void run()
	{
		setName("GLThread " + getId());
		try {
			guardedRun();
		} catch (InterruptedException e) {
		} finally {
			synchronized (sThreadManager) {
				stopEglSurfaceLocked();
				stopEglContextLocked();
			}
			sThreadManager.threadExiting(this);
		}
	}

	private void guardedRun() throws InterruptedException
	{
		while (true) {
			boolean createContext = false;
			boolean createSurface = false;
			boolean resized = false;
			int w;
			int h;
			synchronized (sThreadManager) {
				while (true) {
					if (shouldExit) {
						return;
					}
					if (paused != requestPaused) {
						paused = requestPaused;
						sThreadManager.notifyAll();
					}
					// The surface goes on pause or when the window loses it; the context goes on
					// pause unless it is preserved.
					if (paused || !hasSurface) {
						stopEglSurfaceLocked();
					}
					if (paused && !preserveContextOnPause) {
						stopEglContextLocked();
					}
					if (!paused && hasSurface && width > 0 && height > 0
							&& (requestRender || renderMode == 1)) {
						createContext = !haveEglContext;
						createSurface = !haveEglSurface;
						resized = sizeChanged || createSurface;
						sizeChanged = false;
						requestRender = false;
						w = width;
						h = height;
						break;
					}
					sThreadManager.wait();
				}
			}

			if (createContext) {
				egl = (EGL10) EGLContext.getEGL();
				display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				egl.eglInitialize(display, new int[2]);
				eglConfig = configChooser.getConfig(egl, display);
				eglContext = contextFactory.createContext(egl, display, eglConfig);
				gl = (GL10) eglContext.getGL();
				haveEglContext = true;
			}
			if (createSurface) {
				eglSurface = surfaceFactory.createSurface(egl, display, eglConfig, window);
				if (eglSurface == EGL10.EGL_NO_SURFACE) {
					// The window lost its surface: nothing is drawn until the next one, and the
					// context is made again with it, so that onSurfaceCreated sets the renderer up anew.
					synchronized (sThreadManager) {
						hasSurface = false;
						stopEglContextLocked();
					}
					continue;
				}
				egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
				synchronized (sThreadManager) {
					haveEglSurface = true;
				}
			}
			if (createContext) {
				renderer.onSurfaceCreated();
			}
			if (resized) {
				renderer.onSurfaceChanged(w, h);
			}
			renderer.onDrawFrame();
			if (!egl.eglSwapBuffers(display, eglSurface) && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
				// Both are made again on the next pass, and onSurfaceCreated sets the renderer up anew.
				synchronized (sThreadManager) {
					stopEglSurfaceLocked();
					stopEglContextLocked();
				}
			}
		}
	}

	private void stopEglSurfaceLocked()
	{
		if (haveEglSurface) {
			haveEglSurface = false;
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			surfaceFactory.destroySurface(egl, display, eglSurface);
			eglSurface = null;
			renderer.onSurfaceDestroyed();
			sThreadManager.notifyAll();
		}
	}

	private void stopEglContextLocked()
	{
		if (haveEglContext) {
			haveEglContext = false;
			contextFactory.destroyContext(egl, display, eglContext);
			egl.eglTerminate(display);
			eglContext = null;
			gl = null;
		}
	}

	int getRenderMode()
	{
		synchronized (sThreadManager) {
			return renderMode;
		}
	}

	void setRenderMode(int renderMode)
	{
		synchronized (sThreadManager) {
			this.renderMode = renderMode;
			sThreadManager.notifyAll();
		}
	}

	void requestRender()
	{
		synchronized (sThreadManager) {
			requestRender = true;
			sThreadManager.notifyAll();
		}
	}

	void surfaceCreated()
	{
		synchronized (sThreadManager) {
			hasSurface = true;
			sThreadManager.notifyAll();
		}
	}

	/**
	 * Returns once the render thread has let go of the surface.
	 */
	void surfaceDestroyed()
	{
		synchronized (sThreadManager) {
			hasSurface = false;
			sThreadManager.notifyAll();
			while (haveEglSurface && !exited) {
				try {
					sThreadManager.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	void onWindowResize(int w, int h)
	{
		synchronized (sThreadManager) {
			width = w;
			height = h;
			sizeChanged = true;
			requestRender = true;
			sThreadManager.notifyAll();
		}
	}

	/**
	 * Returns once the render thread is paused, or has exited.
	 */
	void onPause()
	{
		synchronized (sThreadManager) {
			requestPaused = true;
			sThreadManager.notifyAll();
			while (!exited && !paused && isAlive()) {
				try {
					sThreadManager.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	void onResume()
	{
		synchronized (sThreadManager) {
			requestPaused = false;
			requestRender = true;
			sThreadManager.notifyAll();
		}
	}

	void requestExitAndWait()
	{
		synchronized (sThreadManager) {
			shouldExit = true;
			sThreadManager.notifyAll();
			while (!exited && isAlive()) {
				try {
					sThreadManager.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
