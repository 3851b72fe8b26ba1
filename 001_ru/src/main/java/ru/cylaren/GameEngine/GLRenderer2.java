package ru.cylaren.GameEngine;

/**
 * What the render thread calls, on its own thread, with the EGL context current.
 */
public interface GLRenderer2
{
	/**
	 * Set-up once the EGL surface is current, the first time and after a context loss.
	 */
	void onDestroy();

	/**
	 * Follows onDestroy and every size change.
	 */
	void onResize(int width, int height);

	/**
	 * Draws one frame; the buffers are swapped after it.
	 */
	void onCreate();

	/**
	 * The surface is being destroyed.
	 */
	void draw();
}
