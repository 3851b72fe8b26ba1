package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks, among configs meeting the depth and stencil minimums, the one whose color and alpha sizes
 * are closest to the requested ones.
 */
public class RgbaConfigChooser extends BaseConfigChooser {
    
    private int[] attribValue = new int [1];
    
    protected int redBits = 4;
    protected int greenBits = 4;
    protected int blueBits = 4;
    protected int alphaBits = 0;
    protected int depthBits = 16;
    protected int stencilBits = 0;
    
    /**
     * The spec is fixed here. Subclasses change only the fields above, which chooseConfig reads
     * each time it runs.
     */
    public RgbaConfigChooser(int glesVersion) {
        // EGL red, green, blue, alpha, depth and stencil sizes, terminated by EGL_NONE
        super(new int[] { 12324, 4, 12323, 4, 12322, 4, 12321, 0, 12325, 16, 12326, 0, 12344 }, glesVersion);
    }
    
    /**
     * Returns 0 when the query fails, so an unreadable depth size passes only if depthBits is 0.
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        return egl.eglGetConfigAttrib(display, config, attribute, attribValue) ? attribValue[0] : 0;
    }
    
    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        EGLConfig result = null;
        int bestScore = 1000;
        
        for (EGLConfig config : configs) {
            int depth = findConfigAttrib(egl, display, config, 12325);
            int stencil = findConfigAttrib(egl, display, config, 12326);
            
            if (depth >= depthBits && stencil >= stencilBits) {
                int r = findConfigAttrib(egl, display, config, 12324);
                int g = findConfigAttrib(egl, display, config, 12323);
                int b = findConfigAttrib(egl, display, config, 12322);
                int a = findConfigAttrib(egl, display, config, 12321);
                int score = Math.abs(r - redBits) + Math.abs(g - greenBits) + Math.abs(b - blueBits) + Math.abs(a - alphaBits);
                
                if (score < bestScore) {
                    bestScore = score;
                    result = config;
                }
            }
        }

        return result;
    }
}
