package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class DefaultSurfaceFactory implements EglSurfaceFactory {

    @Override
    public final EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object window) {
        EGLSurface result = null;

        // Retry until the window surface can be created. A window without a valid surface
        // (destroyed, or not made again yet) makes EGL throw IllegalArgumentException; that, and an
        // interrupt, give EGL_NO_SURFACE instead.
        while (result == null) {
            try {
                result = egl.eglCreateWindowSurface(display, config, window, null);
            } catch (IllegalArgumentException e) {
                return EGL10.EGL_NO_SURFACE;
            } catch (Throwable ignored) {
            }
            if (null == result) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return EGL10.EGL_NO_SURFACE;
                }
            }
        }

        return result;
    }

    @Override
    public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }

}
