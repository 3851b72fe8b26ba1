/*
 * Supplies an EGL drawing surface through a single getter returning an EGLSurface.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGLSurface;

public interface EglSurfaceProvider
{
	public EGLSurface getSurface();
}
