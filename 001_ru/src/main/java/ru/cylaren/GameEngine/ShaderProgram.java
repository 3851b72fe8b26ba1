/*
 * Holds one linked GL program and the attribute and uniform locations that the sprite renderer
 * draws with. loadProgram compiles both stages through the owning renderer's cached compileShader,
 * attaches and links them, and leaves program at 0 if any step fails. It then looks up the named
 * locations, which the renderer reads when it binds attributes and sets uniforms.
 */
package ru.cylaren.GameEngine;

import android.opengl.GLES20;

final class ShaderProgram {

    /**
     * Supplies compileShader, whose cache owns the shader objects this program attaches.
     */
    final SpriteRenderer owner;
    int alphaTextureLocation;
    int colorLocation;
    int mvpLocation;
    int positionLocation;
    int program;
    int texCoordLocation;
    int textureLocation;

    ShaderProgram(SpriteRenderer renderer) {
        owner = renderer;
        program = 0;
    }

    final void loadProgram(String vertexSource, String fragmentSource) {
        // Resetting first means any early failure leaves program at 0, which the renderer treats
        // as not usable and skips.
        program = 0;
        // Both shaders are owned by the cache, so they are not deleted here.
        int vertexShader = owner.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader != 0) {
            int fragmentShader = owner.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (fragmentShader != 0) {
                int i = 0;
                i = GLES20.glCreateProgram();
                if (i != 0) {
                    GLES20.glAttachShader(i, vertexShader);
                    SpriteRenderer.checkGlError("glAttachShader");
                    GLES20.glAttachShader(i, fragmentShader);
                    SpriteRenderer.checkGlError("glAttachShader");
                    GLES20.glLinkProgram(i);
                    int[] status = new int[1];
                    GLES20.glGetProgramiv(i, GLES20.GL_LINK_STATUS, status, 0);
                    // GL_LINK_STATUS is 1 (GL_TRUE) on success; a failed link is deleted so its
                    // handle is not kept, and 0 is stored.
                    if (status[0] != 1) {
                        GLES20.glDeleteProgram(i);
                        i = 0;
                    }
                }
                program = i;
            }
        }
        // A name the linked shaders do not use gives -1; the renderer tests the uniform locations
        // for -1 before setting them.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        SpriteRenderer.checkGlError("glGetAttribLocation aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        SpriteRenderer.checkGlError("glGetAttribLocation aTextureCoord");
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        SpriteRenderer.checkGlError("glGetUniformLocation uMVPMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "vColor");
        SpriteRenderer.checkGlError("glGetUniformLocation vColor");
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
        alphaTextureLocation = GLES20.glGetUniformLocation(program, "sAlphaTexture");
    }
}
