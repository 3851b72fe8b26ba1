/*
 * Draws a queued frame of sprites with OpenGL ES 2.0, choosing one of four shader programs for
 * each sprite by whether its colour is tinted and whether it has an alpha mask. onSurfaceCreated
 * releases old GL objects, loads textures, builds the quad data through the QuadBatch base,
 * uploads it to buffer objects and links the programs; releaseGlResources undoes that, and
 * onSurfaceChanged sets the viewport. onDrawFrame takes the head of pendingQueue and binds
 * attributes for each linked program. It then walks the items after the pivot, changing blend
 * state, textures, program and colour only when they differ from the previous sprite, and draws
 * six indices per sprite with a fresh model matrix.
 */
package ru.cylaren.GameEngine;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Iterator;

public final class SpriteRenderer extends QuadBatch {
    /**
     * Starts as identity; onDrawFrame rewrites only entries 0, 1, 4, 5, 12 and 13, so the rest
     * stay identity for every draw.
     */
    private float[] modelMatrix;
    long frameCounter;
    /**
     * Scratch result of projection times model, rebuilt for each drawn sprite.
     */
    private float[] mvpMatrix;
    /**
     * Orthographic projection rebuilt each frame from the pivot's width and height.
     */
    private float[] projectionMatrix;
    /**
     * Indexed by tint and mask: 0 plain, 1 tinted, 2 masked, 3 tinted and masked, matching the
     * fragment sources loaded in onSurfaceCreated.
     */
    ShaderProgram[] programs;
    /**
     * Keyed by shader source text. All four programs share one vertex source, so it is compiled
     * once. A failed compile is cached as 0 and is not retried until releaseGlResources() clears the cache.
     */
    HashMap shaderCache;

    SpriteRenderer(GameView gameView) {
        super(gameView);
        modelMatrix = new float[] {
                1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F
        };
        frameCounter = 0L;
        mvpMatrix = new float[16];
        projectionMatrix = new float[16];
        // Each slot is created up front with program 0, so drawing skips it until onSurfaceCreated
        // links it.
        programs = new ShaderProgram[4];
        shaderCache = new HashMap();
        int i = 0;
        while (i < programs.length) {
            programs[i] = new ShaderProgram(this);
            i++;
        }
    }

    /**
     * Returns 0 on failure.
     */
    int compileShader(int type, String source) {
        // A cache hit returns the stored handle at once, including a stored 0 for a failed source.
        Integer integer = (Integer)shaderCache.get(source);
        int shader;
        if (integer != null) {
            shader = integer.intValue();
        } else {
            shader = GLES20.glCreateShader(type);
            if (shader != 0) {
                GLES20.glShaderSource(shader, source);
                GLES20.glCompileShader(shader);
                int[] status = new int[1];
                GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
                // A compile status of 0 means failure; the shader object is deleted so that only
                // the 0 result is kept.
                if (status[0] == 0) {
                    String message = (new StringBuilder("Could not compile shader ")).append(type).append(": ").append(GLES20.glGetShaderInfoLog(shader)).toString();
                    GLES20.glDeleteShader(shader);
                    shader = 0;
                }
            }
            // The result is cached even when glCreateShader itself returned 0.
            shaderCache.put(source, Integer.valueOf(shader));
        }
        return shader;
    }

    /**
     * glGetError reports one flag per call, so it is polled until it returns 0, which clears every
     * pending flag before later calls are checked.
     */
    static void checkGlError(String op) {
        do {
            int i = GLES20.glGetError();
            if (i != 0) {
                (new StringBuilder(String.valueOf(op))).append(": glError ").append(i).toString();
            } else {
                return;
            }
        } while (true);
    }

    @Override
    public final void onDrawFrame() {
        // The head frame stays queued while it is drawn and is polled only at the end. Item 0 is
        // the pivot the others are placed against.
        Frame2 head = pendingQueue.peek();
        // With no queued frame nothing is drawn and nothing is polled.
        if (head != null) {
            int count = head.itemCount;
            // A frame holding only the pivot, or nothing, skips drawing but still ticks the
            // texture cache and is dequeued below.
            if (count > 1) {
                // The items are copied to an array so they can be indexed; the loop bound comes
                // from itemCount, not from the array length.
                Object[] items = head.items.toArray();
                Particle pivot = (Particle) items[0];

                // The screen centre is a fraction of the pivot extent. For example, screenCenterX
                // 0.5 with width 800 gives baseX 400.
                float baseX = head.screenCenterX * pivot.width;
                float baseY = head.screenCenterY * pivot.height;

                // Maps pixel coordinates with the origin at the bottom left: x from 0 to
                // pivot.width, y from 0 to pivot.height, z from 0 to 1.
                Matrix.orthoM(projectionMatrix, 0, 0.0F, pivot.width, 0.0F, pivot.height, 0.0F, 1.0F);

                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                // Source colour is added as is and the destination is scaled by one minus source
                // alpha, which suits premultiplied colour; GL_BLEND itself is toggled per sprite
                // below.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                // Attribute pointers are set for each program's own locations, because the
                // locations may differ between linked programs. The VBO path also binds the index
                // buffer. The client-array path passes indices to the draw call instead.
                for (int i1 = 0; i1 < programs.length; i1++) {
                    ShaderProgram p = programs[i1];
                    if (p.program != 0) {
                        // In the VBO path the final pointer argument is a byte offset into the
                        // bound buffer, here 0.
                        if (useHardwareBuffers) {
                            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
                            fix.android.opengl.GLES20.glVertexAttribPointer(p.positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
                            GLES20.glEnableVertexAttribArray(p.positionLocation);
                            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId);
                            fix.android.opengl.GLES20.glVertexAttribPointer(p.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
                            GLES20.glEnableVertexAttribArray(p.texCoordLocation);
                            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
                        } else {
                            GLES20.glVertexAttribPointer(p.positionLocation, 3, GLES20.GL_FLOAT, false, 0, positionBase);
                            GLES20.glEnableVertexAttribArray(p.positionLocation);
                            GLES20.glVertexAttribPointer(p.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBase);
                            GLES20.glEnableVertexAttribArray(p.texCoordLocation);
                        }
                    }
                }

                // A curProgram of -1 forces glUseProgram for the first sprite. Starting curColor
                // at -1 (opaque white) is consistent with curTinted 0.
                int curProgram = -1;
                TextureData curTex = null;
                TextureData curAlpha = null;
                // A negative layer means blending on, and GL_BLEND changes only when the sign
                // flips. The initial 100 treats blending as off, so it is switched off here, as
                // the previous frame may have ended with it on.
                GLES20.glDisable(GLES20.GL_BLEND);
                int curBlend = 100;
                int curColor = -1;
                int curTinted = 0;
                int qi = 1;
                while (qi < count) {
                    Particle p = (Particle) items[qi];
                    // Items with a label are not drawn by this loop.
                    if (p.label != null) {
                        qi++;
                        continue;
                    }
                    float depth = p.z - pivot.z;
                    // Sprites whose z is at or below the pivot's z are skipped.
                    if (!(depth <= 0.0F)) {
                        float width = p.width;
                        float height = p.height;
                        // Size and offset shrink as depth grows. For example, pivot.rotation 2 at
                        // depth 4 gives invDepth 0.5, halving both the sprite and its distance
                        // from the pivot.
                        float invDepth = pivot.rotation / depth;
                        // For example, layers 3, -1, -2, 0 in turn give one enable before -1 and
                        // one disable before 0, with no call for 3 or -2.
                        if (curBlend < 0 && p.layer >= 0) {
                            GLES20.glDisable(GLES20.GL_BLEND);
                        } else if (curBlend >= 0 && p.layer < 0) {
                            GLES20.glEnable(GLES20.GL_BLEND);
                        }
                        curBlend = p.layer;
                        int col = p.color;
                        if (col != curColor) {
                            curColor = col;
                            // Alpha above 250 counts as opaque and selects an untinted program, so
                            // that colour's RGB is not applied. For example, 0xFFFFFFFF has alpha
                            // 255 and is untinted, while 0x80FFFFFF has alpha 128 and is tinted.
                            curTinted = Color.alpha(col) > 250 ? 0 : 1;
                        }
                        // The main texture goes on unit 0 and the mask on unit 1.
                        // A null texture leaves the previous binding and curTex unchanged.
                        TextureData texData = p.texture;
                        if (texData != curTex) {
                            // An unloaded texture is first requested from the texture cache with
                            // asyncLoad raised only around that call; asyncLoad is set back to
                            // false afterwards, not to any earlier value.
                            if (texData != null && !texData.loaded) {
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                view.textureCache.asyncLoad = true;
                                view.textureCache.requestTexture(view.resources, texData.textureId);
                                view.textureCache.asyncLoad = false;
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texData.glTextureId);
                                curTex = texData;
                            } else if (texData != null) {
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texData.glTextureId);
                                curTex = texData;
                            }
                        }
                        TextureData alphaData = p.alphaTexture;
                        if (alphaData != curAlpha) {
                            if (alphaData != null && !alphaData.loaded) {
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                                view.textureCache.asyncLoad = true;
                                view.textureCache.requestTexture(view.resources, alphaData.textureId);
                                view.textureCache.asyncLoad = false;
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaData.glTextureId);
                                curAlpha = alphaData;
                            } else if (alphaData != null) {
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaData.glTextureId);
                                curAlpha = alphaData;
                            }
                        }
                        boolean hasAlpha = alphaData != null;
                        // For example, a tinted colour with a mask gives 3, and an opaque colour
                        // without a mask gives 0.
                        int progIdx = curTinted == 0
                                ? (hasAlpha ? 2 : 0)
                                : (hasAlpha ? 3 : 1);
                        // Sampler uniforms are set only on a program switch, pointing sTexture at
                        // unit 0 and sAlphaTexture at unit 1 to match the binds above; they stay
                        // set in the program after that.
                        if (curProgram != progIdx) {
                            curProgram = progIdx;
                            ShaderProgram ps = programs[progIdx];
                            if (ps.program != 0) {
                                GLES20.glUseProgram(ps.program);
                                if (ps.textureLocation != -1) {
                                    GLES20.glUniform1i(ps.textureLocation, 0);
                                }
                                if (ps.alphaTextureLocation != -1) {
                                    GLES20.glUniform1i(ps.alphaTextureLocation, 1);
                                }
                            }
                        }
                        // The colour is sent again for every tinted sprite, because the program
                        // may have changed since curColor was last updated.
                        if (curTinted != 0) {
                            ShaderProgram ps = programs[curProgram];
                            // Channels go from 0 to 255 down to 0 to 1. For example, 0x80FF0000
                            // gives r 1, g 0, b 0 and a about 0.502.
                            float r = Color.red(col) / 255F;
                            float g = Color.green(col) / 255F;
                            float b = Color.blue(col) / 255F;
                            float a = Color.alpha(col) / 255F;
                            if (ps.program != 0 && ps.colorLocation != -1) {
                                GLES20.glUniform4f(ps.colorLocation, r, g, b, a);
                            }
                        }
                        float cosV = 1.0F;
                        float sinV = 0.0F;
                        // A zero rotation skips the trig calls and keeps cos 1 and sin 0.
                        if (p.rotation != 0.0F) {
                            cosV = FloatMath.cos(p.rotation);
                            sinV = FloatMath.sin(p.rotation);
                        }
                        // When overlay is false, the sprite is placed in perspective around the
                        // pivot. Otherwise x and y are used directly. Columns are
                        // column-major: entries 0 and 1 are the x axis, 4 and 5 the y axis, 12 and
                        // 13 the translation.
                        if (!p.overlay) {
                            // For example, width 64 with rotation 0 and invDepth 0.5 gives
                            // modelMatrix[0] of 32, and a sprite 100 units right of the pivot
                            // lands at baseX plus 50.
                            float m00 = cosV * invDepth;
                            float m10 = sinV * invDepth;
                            modelMatrix[0] = width * m00;
                            modelMatrix[1] = width * m10;
                            modelMatrix[4] = -height * m10;
                            modelMatrix[5] = height * m00;
                            modelMatrix[12] = baseX + (p.x - pivot.x) * invDepth;
                            modelMatrix[13] = baseY + (p.y - pivot.y) * invDepth;
                        } else {
                            modelMatrix[0] = width * cosV;
                            modelMatrix[1] = width * sinV;
                            modelMatrix[4] = -height * sinV;
                            modelMatrix[5] = height * cosV;
                            modelMatrix[12] = p.x;
                            modelMatrix[13] = p.y;
                        }
                        // The product is projection times model, so quad vertices are placed by
                        // the model matrix first and then mapped to clip space.
                        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
                        ShaderProgram ps = programs[curProgram];
                        float[] mvp = mvpMatrix;
                        // Skipped when the program failed to link or does not use uMVPMatrix.
                        if (ps.program != 0 && ps.mvpLocation != -1) {
                            GLES20.glUniformMatrix4fv(ps.mvpLocation, 1, false, mvp, 0);
                        }
                        // Each quad uses 6 indices. The client buffer is positioned in shorts,
                        // while the VBO path needs a byte offset. For example, frame 3 gives index
                        // 18, which is byte 36.
                        int offset = p.frame * 6;
                        if (!useHardwareBuffers) {
                            // position(offset) moves the shared index buffer, and the client-array
                            // draw reads its six indices from there.
                            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, ((Buffer) indexBuffer).position(offset));
                        } else {
                            fix.android.opengl.GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, offset * 2);
                        }
                    }
                    qi++;
                }
                // After drawing, the texture cache is ticked and its upload count is stored on the
                // frame before the frame is dequeued.
                view.textureCache.updateTick();
                head.loadedTextures = view.textureCache.uploadedCount;
                pendingQueue.poll();
                return;
            }
            // The same bookkeeping as the drawing path, for frames with fewer than two items.
            view.textureCache.updateTick();
            head.loadedTextures = view.textureCache.uploadedCount;
            pendingQueue.poll();
        }
    }

    @Override
    public final void onSurfaceChanged(int width, int height) {
        // Integer division: widths up to 400 give a quotient of at least 2 and freeze the texture
        // scale option. For example, 400 gives 2, while 401 and 480 give 1.
        if (800 / width >= 2) {
            TextureCache.textureScaleOption.freeze();
        }
        GLES20.glViewport(0, 0, width, height);
        view.postResize(width, height);
    }

    @Override
    public final void onSurfaceCreated() {
        // Releasing first empties programs, shaderCache, buffers and textures, so everything below
        // is rebuilt for this surface.
        releaseGlResources();
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glEnable(GLES20.GL_DITHER);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The device's texture size limit is queried before textures are preloaded.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, view.textureCache.maxTextureSizeBuf, 0);
        view.textureCache.preloadAll(view.resources);
        // positionBase, texCoordBase and indexBuffer are read after this call, both for the upload
        // below and in onDrawFrame.
        buildQuads(view.registry, view.textureCache, view.resources);
        // Uploads happen after buildQuads has run. The index buffer holds
        // 2 bytes per short. Setting useHardwareBuffers switches drawing to the VBO path.
        if (!useHardwareBuffers) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            vertexBufferId = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionBase.capacity() * componentCount, positionBase, GLES20.GL_STATIC_DRAW);
            GLES20.glGenBuffers(1, ids, 0);
            texCoordBufferId = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBase.capacity() * componentCount, texCoordBase, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glGenBuffers(1, ids, 0);
            indexBufferId = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            useHardwareBuffers = true;
        }
        // All four programs get the same vertex source, which shaderCache compiles once; the
        // fragment sources differ only in the vColor tint and the sAlphaTexture mask.
        programs[0].loadProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
        programs[1].loadProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nuniform lowp vec4 vColor;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord) * vColor;\n}\n");
        // Masked programs multiply every channel, alpha included, by the red channel of
        // sAlphaTexture.
        programs[2].loadProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nuniform lowp sampler2D sAlphaTexture;\nvoid main() {\n  vec4 colour = texture2D(sTexture, vTextureCoord);\n  colour *= texture2D(sAlphaTexture, vTextureCoord).r;\n  gl_FragColor = colour;\n}\n");
        programs[3].loadProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = aTextureCoord;\n}\n", "precision mediump float;\nuniform lowp vec4 vColor;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nuniform lowp sampler2D sAlphaTexture;\nvoid main() {\n  vec4 colour = texture2D(sTexture, vTextureCoord);\n  colour *= texture2D(sAlphaTexture, vTextureCoord).r;\n  gl_FragColor = colour * vColor;\n}\n");
        view.updateViewOffset();
    }

    @Override
    public final void releaseGlResources() {
        // Programs are deleted and set to 0 so drawing skips them until the next link.
        for (int i = 0; i < programs.length; i++) {
            ShaderProgram shaderProgram = programs[i];
            if (shaderProgram.program != 0) {
                GLES20.glDeleteProgram(shaderProgram.program);
                shaderProgram.program = 0;
            }
        }
        
        // Entries of 0 stand for failed compiles and have no shader to delete; the cache is then
        // emptied so the next surface compiles afresh.
        for (Iterator iterator = shaderCache.values().iterator(); iterator.hasNext();) {
            int shader = ((Integer) iterator.next()).intValue();
            if (shader != 0) {
                GLES20.glDeleteShader(shader);
            }
        }
        shaderCache.clear();
        int[] ids;
        // The buffers exist only once onSurfaceCreated has created them.
        if (useHardwareBuffers) {
            ids = (new int[]{vertexBufferId});
            GLES20.glDeleteBuffers(1, ids, 0);
            ids[0] = texCoordBufferId;
            GLES20.glDeleteBuffers(1, ids, 0);
            ids[0] = indexBufferId;
            GLES20.glDeleteBuffers(1, ids, 0);
            invalidateHardwareBuffers();
        }
        view.textureCache.releaseTextures();
    }

    @Override
    public final void clearPending() {
        super.clearPending();
    }
}
