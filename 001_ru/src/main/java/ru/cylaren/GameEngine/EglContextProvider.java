/*
 * Supplies an EGL rendering context through a single getter returning an EGLContext.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGLContext;

public interface EglContextProvider
{	
	public EGLContext getContext();
}
