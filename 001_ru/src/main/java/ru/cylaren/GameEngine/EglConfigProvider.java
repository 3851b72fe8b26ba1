/*
 * Supplies the EGL configuration through a single getter returning an EGLConfig.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGLConfig;

public interface EglConfigProvider
{	
	public EGLConfig getConfig();
}
