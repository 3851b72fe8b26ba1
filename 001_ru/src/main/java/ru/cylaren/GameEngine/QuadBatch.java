/*
 * Builds quad geometry for each atlas frame in direct, native-order buffers, and holds the state
 * used to hand frames over for drawing. The pending queue holds at most one Frame2. Among the GL
 * callbacks, only surface destruction does anything here: it tells the view its surface is lost.
 * invalidateHardwareBuffers zeroes the buffer ids and turns hardware buffer use off.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;
import android.opengl.GLES10;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class QuadBatch implements GLRenderer2 {

    protected int vertexBufferId;
    protected int indexBufferId;
    protected int texCoordBufferId;
    protected boolean useHardwareBuffers;
    ArrayBlockingQueue<Frame2> pendingQueue;
    public GameView view;
    
    protected Buffer positionBase;
    protected int componentType;
    protected int componentCount;
    protected Buffer texCoordBase;
    protected FloatBuffer positionFloats;
    protected FloatBuffer texCoordFloats;
    protected CharBuffer indexBuffer;
    public QuadBatch(GameView view) {
        this.pendingQueue = new ArrayBlockingQueue<Frame2>(1);
        this.useHardwareBuffers = false;
        this.view = view;
    }
    final void buildQuads(AtlasParser atlas, TextureCache textures, Resources resources) {
        // All work happens on the first call only. Later calls keep the geometry built from the
        // atlas at that time, until indexBuffer is set back to null.
        if (indexBuffer == null) {
            int count = atlas.frames.length;
            // Six 2-byte indices per frame. Char values reach 65535, so the vertex numbers fit
            // only while 4 * count stays at or below 65536.
            indexBuffer = ByteBuffer.allocateDirect(count * 2 * 6).order(ByteOrder.nativeOrder()).asCharBuffer();

            for (int i = 0; i < count; i++) {
                int idxBase = i * 6;
                int vertBase = i * 4;
                // Triangles (0,1,2) and (0,2,3) share the diagonal from corner 0 to corner 2. For
                // frame 2 the indices are 8, 9, 10, 8, 10, 11.
                indexBuffer.put(idxBase + 0, (char) (vertBase + 0));
                indexBuffer.put(idxBase + 1, (char) (vertBase + 1));
                indexBuffer.put(idxBase + 2, (char) (vertBase + 2));

                indexBuffer.put(idxBase + 3, (char) (vertBase + 0));
                indexBuffer.put(idxBase + 4, (char) (vertBase + 2));
                indexBuffer.put(idxBase + 5, (char) (vertBase + 3));
            }
            // Each frame takes 4 vertices of x, y, z at 4 bytes each (48 bytes), and below, 4 u, v
            // pairs (32 bytes).
            positionFloats = ByteBuffer.allocateDirect(count * 4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoordFloats = ByteBuffer.allocateDirect(count * 4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            positionBase = positionFloats;
            texCoordBase = texCoordFloats;
            componentCount = 4;
            componentType = GLES10.GL_FLOAT;
            int posSrc = 0;
            int texSrc = 0;
            // Absolute puts leave each buffer's position at 0. posSrc advances by 12 per frame and
            // texSrc by 8.
            for (int i = 0; i < count; i++) {

                Frame frame = atlas.frames[i];
                // Each frame's texture is loaded to get its pixel size. A frame at x 64 with width
                // 32 in a 256-wide texture spans u 0.25 to 0.375.
                TextureData texData = textures.loadTexture(resources, frame.texture.textureId);
                int texWidth = texData.width;
                int texHeight = texData.height;
                // A negative width or height puts u1 or v1 before u0 or v0, mirroring the
                // image, while the quad size uses the absolute value.
                float u0 = frame.x / texWidth;
                float v0 = frame.y / texHeight;
                float u1 = (frame.x + frame.width) / texWidth;
                float v1 = (frame.y + frame.height) / texHeight;
                // A nonzero sourceX or sourceY replaces the frame's own absolute size as the
                // divisor below.
                float drawW = frame.sourceX != 0 ? frame.sourceX : Math.abs(frame.width);
                float drawH = frame.sourceY != 0 ? frame.sourceY : Math.abs(frame.height);
                // Positions are scaled by the draw size and centered on 0: with offsetX 0 and
                // width equal to drawW, x spans -0.5 to 0.5. Y is negated so it grows upward.
                float worldX0 = frame.offsetX / drawW - 0.5f;
                float worldY0 = -frame.offsetY / drawH + 0.5f;
                // Example: drawW 100, offsetX 10 and width 50 give x from -0.4 to 0.1.
                float worldX1 = (frame.offsetX + Math.abs(frame.width)) / drawW - 0.5f;
                float worldY1 = -(frame.offsetY + Math.abs(frame.height)) / drawH + 0.5f;
                // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1) around the rectangle, matching the
                // index order above.
                positionFloats.put(posSrc++, worldX0);
                positionFloats.put(posSrc++, worldY0);
                positionFloats.put(posSrc++, 0.0f);
                texCoordFloats.put(texSrc++, u0);
                texCoordFloats.put(texSrc++, v0);
                positionFloats.put(posSrc++, worldX1);
                positionFloats.put(posSrc++, worldY0);
                positionFloats.put(posSrc++, 0.0f);
                texCoordFloats.put(texSrc++, u1);
                texCoordFloats.put(texSrc++, v0);
                positionFloats.put(posSrc++, worldX1);
                positionFloats.put(posSrc++, worldY1);
                positionFloats.put(posSrc++, 0.0f);
                texCoordFloats.put(texSrc++, u1);
                texCoordFloats.put(texSrc++, v1);
                positionFloats.put(posSrc++, worldX0);
                positionFloats.put(posSrc++, worldY1);
                positionFloats.put(posSrc++, 0.0f);
                texCoordFloats.put(texSrc++, u0);
                texCoordFloats.put(texSrc++, v1);

            }
        }
    }

    @Override
    public void onDrawFrame() {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public final void onSurfaceDestroyed() {
        // The view is told its surface is gone.
        view.markSurfaceLost();
    }
    public void releaseGlResources() {
    }

    public final void invalidateHardwareBuffers() {
        // Only the stored ids are reset; no GL call is made here.
        this.indexBufferId = 0;
        this.vertexBufferId = 0;
        this.texCoordBufferId = 0;
        this.useHardwareBuffers = false;
    }

    public void clearPending() {
        // Drops any Frame2 still waiting in the queue.
        this.pendingQueue.clear();
    }
}
