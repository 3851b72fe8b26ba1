/*
 * A SurfaceView whose holder callbacks and pause, resume and render requests are handed to a
 * GLThread render thread. A RendererAdapter wraps the caller's GL10-style Renderer in the
 * GLRenderer2 interface that the thread drives. setEGLContextClientVersion has to be called before
 * setRenderer, because setRenderer reads the version once to build the config chooser and the
 * context factory. setRenderer has to run before any other method that reaches glThread, since
 * those methods use it without a null check. On detach the thread is stopped. On the next attach a
 * new thread is started with the saved adapter and the previous render mode.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registering here lets the surface lifecycle callbacks at the end of the class reach
		// glThread.
		this.getHolder().addCallback(this);
	}

	public GLSurfaceView(Context context) {
		this(context, null);
	}

	/**
	 * Drawing callbacks, called on the render thread with the context current.
	 */
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);

		void onSurfaceDestroyed();
	}

	/**
	 * Lets the render thread, which drives a GLRenderer2, run a Renderer.
	 */
	final class RendererAdapter implements GLRenderer2
	{
		final Renderer renderer;

		RendererAdapter(Renderer renderer) {
			this.renderer = renderer;
		}

		/**
		 * The adapter reads gl and eglConfig from glThread at each call, so after a reattach these
		 * calls see the new thread's values.
		 */
		@Override
		public void onSurfaceCreated() {
			renderer.onSurfaceCreated(glThread.gl, glThread.eglConfig);
		}

		@Override
		public void onSurfaceChanged(int width, int height) {
			renderer.onSurfaceChanged(glThread.gl, width, height);
		}

		@Override
		public void onDrawFrame() {
			renderer.onDrawFrame(glThread.gl);
		}

		@Override
		public void onSurfaceDestroyed() {
			renderer.onSurfaceDestroyed();
		}
	}

	/**
	 * Stays 0 unless set, and is read only when setRenderer runs, so a later change leaves the
	 * existing chooser and factory as they were.
	 */
	int eglContextClientVersion = 0;

	public void setEGLContextClientVersion(int version) {
		eglContextClientVersion = version;
	}

	public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
		preserveContextOnPause = preserveOnPause;
	}

	/**
	 * Picks the config chooser and factories for the client version set before, and starts the
	 * render thread.
	 */
	public void setRenderer(Renderer renderer) {
		eglConfigChooser = new RgbaConfigChooser(eglContextClientVersion);
		eglContextProvider = new DefaultContextFactory(eglContextClientVersion);
		eglSurfaceProvider = new DefaultSurfaceFactory();
		this.renderer = new RendererAdapter(renderer);
		glThread = new GLThread(this, this.renderer);
		glThread.start();
	}

	/**
	 * Needs a thread created by setRenderer, as glThread is used directly.
	 */
	public void setRenderMode(int renderMode) {
		glThread.setRenderMode(renderMode);
	}

	/**
	 * Maps the EGL10 error constants and EGL_CONTEXT_LOST to their names. Any other code becomes
	 * lowercase hex, so 255 gives "0xff".
	 */
	public static String eglErrorString(int error)
	{
		String nameResult;
		switch (error)
		{
			case EGL10.EGL_SUCCESS:  nameResult="EGL_SUCCESS"; break;

			case EGL10.EGL_NOT_INITIALIZED:  nameResult="EGL_NOT_INITIALIZED"; break;

			case EGL10.EGL_BAD_ACCESS:  nameResult="EGL_BAD_ACCESS"; break;

			case EGL10.EGL_BAD_ALLOC:  nameResult="EGL_BAD_ALLOC"; break;

			case EGL10.EGL_BAD_ATTRIBUTE:  nameResult="EGL_BAD_ATTRIBUTE"; break;

			case EGL10.EGL_BAD_CONFIG:  nameResult="EGL_BAD_CONFIG"; break;

			case EGL10.EGL_BAD_CONTEXT:  nameResult="EGL_BAD_CONTEXT"; break;

			case EGL10.EGL_BAD_CURRENT_SURFACE:  nameResult="EGL_BAD_CURRENT_SURFACE"; break;

			case EGL10.EGL_BAD_DISPLAY:  nameResult="EGL_BAD_DISPLAY"; break;

			case EGL10.EGL_BAD_MATCH:  nameResult="EGL_BAD_MATCH"; break;

			case EGL10.EGL_BAD_NATIVE_PIXMAP:  nameResult="EGL_BAD_NATIVE_PIXMAP"; break;

			case EGL10.EGL_BAD_NATIVE_WINDOW:  nameResult="EGL_BAD_NATIVE_WINDOW"; break;

			case EGL10.EGL_BAD_PARAMETER: nameResult="EGL_BAD_PARAMETER"; break;

			case EGL10.EGL_BAD_SURFACE:  nameResult="EGL_BAD_SURFACE"; break;

			case EGL11.EGL_CONTEXT_LOST: nameResult="EGL_CONTEXT_LOST"; break;

			default:
				nameResult = "0x" + Integer.toHexString(error);
				break;
		}
		return nameResult;
	}

	/**
	 * Static, so every instance of this view refers to this one manager.
	 */
	final static GLThreadManager sThreadManager = new GLThreadManager();

	boolean	preserveContextOnPause = false;

	boolean renderable = true;

	int debugFlags;

	EglConfigSource eglConfigChooser;

	EglContextFactory eglContextProvider;

	EglSurfaceFactory eglSurfaceProvider;

	EglConfigProvider eglConfigProvider;


	/**
	 * onPause, onResume and requestRender all forward to glThread and require setRenderer to have
	 * run first.
	 */
	public final void onPause()
	{
		this.glThread.onPause();
	}

	public final void onResume()
	{
		this.glThread.onResume();
	}

	public final void requestRender()
	{
		this.glThread.requestRender();
	}

	/**
	 * Set on every detach and cleared at the end of every attach, so only the first attach after a
	 * detach restarts the thread.
	 */
	private boolean restartOnAttach;
	/**
	 * Keeps the adapter so that onAttachedToWindow can build a new thread around it.
	 */
	private GLRenderer2 renderer;

    // Restarts the render thread after a detach, keeping the previous render mode
    // (1 is the default mode of a new thread).
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (restartOnAttach && renderer != null)
        {
			int renderMode = (glThread != null) ? glThread.getRenderMode() : 1;
			glThread = new GLThread(this, renderer);
			if (renderMode != 1) {
				glThread.setRenderMode(renderMode);
			}
			glThread.start();
        }

		// Cleared even when no restart happened, for example when no renderer was set.
		restartOnAttach = false;
	}

	@Override
	protected void onDetachedFromWindow()
	{

		// Stop the render thread and mark with a flag so that it is
		// restarted the next time the view is attached.
		if (glThread != null)
        {
            // glThread is not cleared afterwards, so on reattach its render mode can still be read
            // from the stopped thread.
            glThread.requestExitAndWait();
        }
        restartOnAttach = true;

		super.onDetachedFromWindow();
	}

	GLThread glThread;

	@Override
	public void surfaceChanged(SurfaceHolder holder,
								int format, int w, int h)
	{
		// The pixel format is ignored, and only the new width and height are passed on.
		glThread.onWindowResize(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		glThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
       // Surface will be destroyed when we return
        glThread.surfaceDestroyed();
	}
}
