/*
 * Draws queued display-list frames with fixed-function OpenGL ES 1.x, each primitive as one
 * textured quad taken from shared vertex, texture-coordinate and index buffers. onSurfaceCreated
 * resets GL state, drops buffers and textures from any earlier surface, preloads textures and
 * builds the buffers, then uploads them to GPU buffer objects when the driver looks able to.
 * onDrawFrame peeks the oldest frame, reads the camera from its first primitive, sets an
 * orthographic projection sized by the camera, and draws the rest in list order.
 * mUseHardwareBuffers decides whether draws read client-side buffers or bound buffer objects.
 */
package ru.cylaren.GameEngine;

import android.graphics.Color;
import android.opengl.GLES10;
import android.opengl.GLES11;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer extends BaseRender {

	// radians to degrees factor
	private static final float radToDeg = (float) (180 / Math.PI);

	/**
	 * Camera values are copied from the frame's first primitive on every frame and read by
	 * drawPrimitive; camFw and camFh are the screen-space point the camera position maps to.
	 */
	float camX = 0, camY, camZ, camF, camW, camH, camFw, camFh;

	public GLRenderer(GameEngine mEngine) {
		super(mEngine);
	}

	public void clear() {
	}
	private void setSolidMode() {
		GLES10.glDisable(GLES10.GL_BLEND);
	}
	
	private void setTransparentMode() {
		GLES10.glEnable(GLES10.GL_BLEND);
	}
	@Override
	public void onDrawFrame(GL10 unused) {
        DisplayList.Frame mFrame;
        
        

        // The frame is peeked, not polled, so it stays queued while drawing and is removed at the
        // end; a frame holding only the camera primitive, or nothing, is dropped undrawn.
        mFrame = mFramesToRender.peek();
        if (mFrame == null)
            return;    
        
        int size = mFrame.mNumPrimitives;
        if (size <= 1) {
            mFramesToRender.poll();
            return;
        }
        
        Object[] prims = mFrame.mList.toArray();
        
        // the first primitive of a frame carries the camera parameters
        DisplayList.Primitive camera = (DisplayList.Primitive)prims[0];
        



        camX = camera.x; camY = camera.y; camZ = camera.z; camF = camera.angle;
        // With screenWCenter 0.5 and camW 800, camFw is 400, so a world point at camX lands
        // mid-screen.
        camW = camera.w;   camH = camera.h;   camFw = mFrame.screenWCenter * camW;   camFh = mFrame.screenHCenter * camH;    



        // Depth testing with GL_ALWAYS passes every fragment, so later primitives cover earlier
        // ones and list order decides what is on top.
        GLES10.glDepthFunc(GLES10.GL_ALWAYS);
        GLES10.glEnable(GLES10.GL_DEPTH_TEST);

        
        GLES10.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        GLES10.glShadeModel(GLES10.GL_FLAT);
        GLES10.glEnable(GLES10.GL_ALPHA_TEST);
        // Fragments with alpha exactly 0 are discarded even while blending is off in solid mode.
        GLES10.glAlphaFunc(GLES10.GL_GREATER, 0);

        // The source color is added unscaled, the blend that suits premultiplied-alpha textures.
        GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);

        //we could move it to surface creation instead;
        GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        //set ortho projection
       GLES10.glMatrixMode(GLES10.GL_PROJECTION);
       GLES10.glLoadIdentity();
       GLES10.glOrthof(0, camW, 0, camH, 0, 1);

        GLES10.glEnableClientState(GLES11.GL_VERTEX_ARRAY);

        // In client-side mode the pointers are the Java buffers; in hardware mode the last
        // argument is a byte offset into the bound buffer object, and the element buffer stays
        // bound so glDrawElements takes an offset too.
        if (!mUseHardwareBuffers)
        {
            GLES10.glVertexPointer(3, mCoordinateType, 0, mVertexBuffer);
            GLES10.glTexCoordPointer(2, mCoordinateType, 0, mTexCoordBuffer);
        }
        else
        {
            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mVertBufferIndex);
            GLES11.glVertexPointer(3, mCoordinateType, 0, 0);

            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
            GLES11.glTexCoordPointer(2, mCoordinateType, 0, 0);

            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
        }

        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        TextureData curTex = null;
        // Set initial transparent or solid mode
        int prevLayer = 100;
        setSolidMode();
        float layerZ = 0.0f;
        // Starts as opaque white, the color just set, so white primitives skip the color call.
        int curColor = 0xffffffff; 
        for (int i = 1; i < size; ++i) {
            DisplayList.Primitive dprim = (DisplayList.Primitive)prims[i];
            if (prevLayer < 0 && dprim.renderLayer >= 0) {
                setSolidMode();
            } else if (prevLayer >= 0 && dprim.renderLayer < 0) {
                setTransparentMode();
            }
            prevLayer = dprim.renderLayer;
            if (dprim.color != curColor) {
                curColor = dprim.color;
                // glColor4x takes 16.16 fixed point, so each 0..255 channel is shifted by 8: 255
                // becomes 65280, about 0.996.
                GLES10.glColor4x(Color.red(curColor) << 8, Color.green(curColor) << 8, Color.blue(curColor) << 8,
                        Color.alpha(curColor) << 8 );
            }
            TextureData tex = dprim.tex;
            // A texture that is not loaded is requested from the library but its glTextureId is
            // still bound; a null texture leaves the previous binding and curTex unchanged.
            if (tex != curTex) {
                if (tex != null) {
                    if (!tex.loaded) {
                        mEngine.mTexLib.requestTexture(mEngine.mResources, tex.textureId);
                    }
                }
            	if(tex != null) {
            		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, tex.glTextureId);
            		curTex = tex;
            	}
            }
            // layerZ stays 0 for every primitive.
            drawPrimitive(dprim, layerZ);
        }

        // Unbinding leaves no buffer object bound once the frame ends.
        if (mUseHardwareBuffers)
        {
            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        GLES10.glDisableClientState(GLES11.GL_VERTEX_ARRAY);

        for (int i = 0; i < size; ++i)
            drawText((DisplayList.Primitive)prims[i]);

        mFramesToRender.poll();

		
	}


 

	
	private void drawText(DisplayList.Primitive prim) {
    }
	
	/**
	 * Text primitives are skipped, as are primitives at or behind the camera's z plane.
	 */
	private void drawPrimitive(DisplayList.Primitive prim, float layerZ) {
        if (prim.text != null)
            return;

        float x = prim.x, y = prim.y, X, Y;
        float w = prim.w, h = prim.h;
        float dw;

        dw = prim.z - camZ;
        if (dw <= 0)
            return;

        // perspective scale factor
        dw = camF / dw;

        GLES10.glLoadIdentity();

        // World objects are placed relative to the camera and scaled by depth; overlay objects use
        // their x, y, w and h directly in projection units. In both, the unit quad is scaled, then
        // rotated by angle in radians converted to degrees, then moved.
        if (!prim.isOverlay) {
            // Transform world object
            X = camFw + (x - camX) * dw;
            Y = camFh + (y - camY) * dw;

            GLES10.glTranslatef(X, Y, layerZ);

            if (prim.angle != 0)
                GLES10.glRotatef(prim.angle * radToDeg, 0, 0, 1);

            GLES10.glScalef(w * dw, h * dw, 1.0f);
        } else {
            // Transform HUD object
            GLES10.glTranslatef(x, y, 0);

            if (prim.angle != 0)
                GLES10.glRotatef(prim.angle * radToDeg, 0, 0, 1);

            GLES10.glScalef(w, h, 1.0f);
        }

        final int indices_per_object = 6;
        // Each sprite frame owns six indices (two triangles), so frame 3 starts at index 18; the
        // buffer-object path passes that as a byte offset, 18 * 2 = 36, since indices are unsigned
        // shorts.
        int startIndex = prim.frame * indices_per_object;

        if (!mUseHardwareBuffers)
            GLES10.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, mIndexBuffer.position(startIndex));
        else
            GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, startIndex * 2);
     }
	@Override
	public void onDestroy() {
		
		releaseHardwareBuffers();
		mEngine.mTexLib.releaseTextures();
		
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		// Buffers and textures from a previous surface are released before new ones are built;
		// generateHardwareBuffers only acts while mUseHardwareBuffers is false.
		onDestroy();
		
		GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
		
		GLES10.glClearColor(0,0,0,1);
		GLES10.glShadeModel(GLES10.GL_FLAT);
		// onDrawFrame enables depth testing again on each frame.
		GLES10.glDisable(GLES10.GL_DEPTH_TEST);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		

		GLES10.glEnable(GLES10.GL_DITHER);
        GLES10.glDisable(GLES10.GL_LIGHTING);

		GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);


        String extensions = GLES10.glGetString(GL10.GL_EXTENSIONS);
        boolean isSoftwareRenderer = GLES10.glGetString(GL10.GL_RENDERER).contains("PixelFlinger");
        boolean isOpenGL10 = GLES10.glGetString(GL10.GL_VERSION).contains("1.0");
        // Buffer objects are used only off the PixelFlinger software renderer, and on a 1.0
        // version string only if the vertex_buffer_object extension is listed.
        boolean useHardwareBuffers = !isSoftwareRenderer && (!isOpenGL10 || extensions.contains("vertex_buffer_object"));

        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, mEngine.mTexLib.maxTextureSizeBuf, 0);

        mEngine.mTexLib.preloadAll(mEngine.mResources);
        // The buffers must be filled here before generateHardwareBuffers copies them to the GPU.
        createMemBuf(mEngine.animMgr, mEngine.mTexLib, mEngine.mResources);
        
        if (useHardwareBuffers)
            generateHardwareBuffers();

		mEngine.onSurfaceCreated();
	}
    public void generateHardwareBuffers()
    {
        if (!mUseHardwareBuffers)
        {
            int[] buffer = new int[1];

            // Vertex buffer
            GLES11.glGenBuffers(1, buffer, 0);
            mVertBufferIndex = buffer[0];

            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mVertBufferIndex);
            // glBufferData takes bytes, so the element count is multiplied by the coordinate size.
            int size = mVertexBuffer.capacity() * mCoordinateSize;
            GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, size, mVertexBuffer, GLES11.GL_STATIC_DRAW);

            // Texture coordinate buffer
            GLES11.glGenBuffers(1, buffer, 0);
            mTextureCoordBufferIndex = buffer[0];

            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
            size = mTexCoordBuffer.capacity() * mCoordinateSize;
            GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, size, mTexCoordBuffer, GLES11.GL_STATIC_DRAW);

            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

            // Index buffer
            GLES11.glGenBuffers(1, buffer, 0);
            mIndexBufferIndex = buffer[0];

            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
            final int coordinateSize = 2;
            // Indices are 2-byte shorts.
            size = mIndexBuffer.capacity() * coordinateSize;
            GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, size, mIndexBuffer, GLES11.GL_STATIC_DRAW);

            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);

            // Set only after all three uploads, which switches onDrawFrame to the bound-buffer
            // path.
            mUseHardwareBuffers = true;

            // Catch a few critical mistakes by makeshift assertion
            assert(mVertBufferIndex != 0);
            assert(mTextureCoordBufferIndex != 0);
            assert(mIndexBufferIndex != 0);
        }
    }

    public void releaseHardwareBuffers()
    {
        if (mUseHardwareBuffers)
        {
            int[] buffer = new int[1];

            buffer[0] = mVertBufferIndex;
            GLES11.glDeleteBuffers(1, buffer, 0);

            buffer[0] = mTextureCoordBufferIndex;
            GLES11.glDeleteBuffers(1, buffer, 0);

            buffer[0] = mIndexBufferIndex;
            GLES11.glDeleteBuffers(1, buffer, 0);

            invalidateHardwareBuffers();
        }
    }
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {	
        final int safeSize = 800;
        // Integer division: widths up to 400 give 2 or more and freeze the texture scale, 401
        // gives 1; a width of 0 throws ArithmeticException.
        if (safeSize / width >= 2)
        {
            // narrow screen: use the reduced texture scale
            // but don't persist this forced setting
            TextureCache.textureScaleOption.freeze();
        }

        GLES10.glViewport(0, 0, width, height);

        mEngine.onSurfaceChanged(width, height);		
	}
}
