package ru.cylaren.GameEngine;

/**
 * What the render thread calls, on its own thread, with the EGL context current.
 */
public interface GLRenderer2
{
	/**
	 * Set-up once the EGL surface is current, the first time and after a context loss.
	 */
	void onSurfaceCreated();

	/**
	 * Follows onSurfaceCreated and every size change.
	 */
	void onSurfaceChanged(int width, int height);

	/**
	 * Draws one frame; the buffers are swapped after it.
	 */
	void onDrawFrame();

	/**
	 * The surface is being destroyed.
	 */
	void onSurfaceDestroyed();
}
