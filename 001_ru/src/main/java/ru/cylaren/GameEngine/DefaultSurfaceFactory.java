package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class DefaultSurfaceFactory implements EglSurfaceFactory {

    @Override
    public final EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object window) {
        EGLSurface result = null;

        // Retry until the window surface can be created
        while (result == null) {
            try {
                result = egl.eglCreateWindowSurface(display, config, window, null);
            } catch (Throwable ignored) {
            }
            if (null == result) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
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
