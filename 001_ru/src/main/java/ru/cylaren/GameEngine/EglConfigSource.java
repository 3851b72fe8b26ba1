/*
 * Contract for picking one EGL frame buffer configuration for a display.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

interface EglConfigSource {

    EGLConfig getConfig(EGL10 egl, EGLDisplay display);
}
