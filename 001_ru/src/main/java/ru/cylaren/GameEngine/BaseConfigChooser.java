/*
 * Abstract EGL config chooser: getConfig asks eglChooseConfig for the match count, fetches that
 * many configs and lets a subclass pick one. It throws IllegalArgumentException when none match or
 * none is picked.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser implements EglConfigSource {
    /**
     * The spec must end with EGL_NONE; for version 2 that terminator is replaced by
     * EGL_RENDERABLE_TYPE, 4 and a new EGL_NONE, e.g. {EGL_DEPTH_SIZE, 16, EGL_NONE} becomes
     * {EGL_DEPTH_SIZE, 16, EGL_RENDERABLE_TYPE, 4, EGL_NONE}.
     */
    public BaseConfigChooser(int[] configSpec, int version) {
        if (version == 2) {
        	int len = configSpec.length;
        	int[] newSpec = new int[len+2];
        	System.arraycopy(configSpec, 0, newSpec, 0, len-1);
        	newSpec[len-1] = EGL10.EGL_RENDERABLE_TYPE;
        	newSpec[len] = 4;  /* EGL_OPENGL_ES2_BIT */
        	newSpec[len+1] = EGL10.EGL_NONE;
        	configSpec = newSpec;
        }
        mConfigSpec = configSpec;
    }

    @Override
    public EGLConfig getConfig(EGL10 egl, EGLDisplay display) {
        int[] num_config = new int[1];
        egl.eglChooseConfig(display, mConfigSpec, null, 0,
                num_config);

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException(
                    "No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs,
                num_config);
        EGLConfig config = chooseConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    abstract EGLConfig chooseConfig(EGL10 egl,
            EGLDisplay display, EGLConfig[] configs);

    protected int[] mConfigSpec;
}
