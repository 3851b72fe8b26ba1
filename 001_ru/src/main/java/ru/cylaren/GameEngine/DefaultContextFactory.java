/*
 * Creates and destroys EGL contexts, requesting a client API version through the attribute list.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class DefaultContextFactory implements EglContextFactory {

    // EGL_CONTEXT_CLIENT_VERSION
    private int clientVersionKey = 12440;
    int clientVersion;

    public DefaultContextFactory(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Key and value pairs, closed by EGL_NONE as EGL requires.
        int[] attribs = new int[]{this.clientVersionKey, this.clientVersion, EGL10.EGL_NONE};
        // A version of 0 sends no attribute list, so EGL picks its default version, and the new
        // context shares with no other context.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, 
                this.clientVersion != 0 ? attribs : null);
    }

    @Override
    public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
