/*
 * Picks the EGL config closest to the wanted colour sizes, among those meeting minimum depth and
 * stencil sizes. chooseConfig scores each config by the summed absolute difference of its red,
 * green, blue and alpha bits from the protected targets. It keeps the first config with the lowest
 * score.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class RgbaConfigChooser extends BaseConfigChooser {
    
    /**
     * One scratch slot reused by every attribute query on this instance.
     */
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
        super(new int[] { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_NONE }, glesVersion);
    }
    
    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        // A failed query counts as 0 bits, so that config fails any positive depth minimum.
        return egl.eglGetConfigAttrib(display, config, attribute, attribValue) ? attribValue[0] : 0;
    }
    
    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        EGLConfig result = null;
        // Any score below 1000 is taken. The result stays null if no config meets the depth and
        // stencil minimums, or if the array is empty.
        int bestScore = 1000;
        
        for (EGLConfig config : configs) {
            int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
            
            if (depth >= depthBits && stencil >= stencilBits) {
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                // For the 5-6-5 targets, an 8-8-8-8 config scores 3+2+3+8 = 16, and a 5-6-5-0
                // config scores 0.
                int score = Math.abs(r - redBits) + Math.abs(g - greenBits) + Math.abs(b - blueBits) + Math.abs(a - alphaBits);
                
                // Strict less-than keeps the earliest config among equal scores.
                if (score < bestScore) {
                    bestScore = score;
                    result = config;
                }
            }
        }

        return result;
    }
}
