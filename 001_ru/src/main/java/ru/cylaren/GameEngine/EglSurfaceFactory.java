/*
 * Contract for making an EGL surface for a window object on a display and configuration, and for
 * destroying it.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

interface EglSurfaceFactory {
    EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object window);

    void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
