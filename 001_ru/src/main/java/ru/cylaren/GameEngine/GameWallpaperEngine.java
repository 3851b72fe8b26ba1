package ru.cylaren.GameEngine;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper engine drawn by a render thread. The subclass picks the renderer with setRenderer,
 * starts the thread with initRendering, and builds frames in drawFrame on the game thread; the
 * engine callbacks hand the surface, its size, visibility and destruction to the render thread.
 */
public abstract class GameWallpaperEngine extends WallpaperService.Engine
{
	GLThread glThread;

	public GameWallpaperEngine(WallpaperService service)
	{
		service.super();
	}

	/**
	 * Builds one frame on the game thread and returns the next frame period in ms.
	 */
	public abstract int drawFrame(ViewState state);

	/**
	 * Called on the game thread after every built frame: asks the render thread for one render.
	 */
	public void requestRender()
	{
		glThread.requestRender();
	}

	/**
	 * Makes the render thread on the engine's surface; glesVersion is 0 for GLES 1 and 2 for
	 * GLES 2.
	 */
	public void setRenderer(QuadBatch renderer, int glesVersion)
	{
		glThread = new GLThread(new RgbaConfigChooser(glesVersion), new DefaultContextFactory(glesVersion),
				new DefaultSurfaceFactory(), getSurfaceHolder(), renderer);
	}

	/**
	 * Starts the render thread, drawing only when requested.
	 */
	public void initRendering()
	{
		glThread.setRenderMode(0);
		glThread.start();
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder)
	{
		super.onSurfaceCreated(holder);
		glThread.surfaceCreated();
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		super.onSurfaceChanged(holder, format, width, height);
		glThread.onWindowResize(width, height);
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder)
	{
		glThread.surfaceDestroyed();
		super.onSurfaceDestroyed(holder);
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		if (visible) {
			glThread.onResume();
		} else {
			glThread.onPause();
		}
		super.onVisibilityChanged(visible);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		glThread.requestExitAndWait();
	}
}
