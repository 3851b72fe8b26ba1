/*
 * Base renderer that takes display-list frames from the game through a one-slot queue, forwards
 * surface destruction to the engine, and builds quad geometry for every atlas fragment. Most
 * callbacks are empty for subclasses to fill. createMemBuf reads AnimationMgr.mFragments, so
 * stopAddResouces must come first.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BaseRender implements GLSurfaceView.Renderer
{
	public GameEngine mEngine;
	
	protected static final int FLOAT_SIZE = 4;
	protected static final int FIXED_SIZE = 4;
	protected static final int CHAR_SIZE = 2;

	protected int mCoordinateSize;
	protected int mCoordinateType;
	
	protected IntBuffer   mFixedVertexBuffer;
    protected IntBuffer   mFixedTexCoordBuffer;
    protected FloatBuffer mFloatVertexBuffer;
    protected FloatBuffer mFloatTexCoordBuffer;

    /**
     * Type-neutral aliases of the float buffers; mCoordinateSize and mCoordinateType record
     * GL_FLOAT at 4 bytes.
     */
    protected Buffer mVertexBuffer;
    protected Buffer mTexCoordBuffer;
    protected CharBuffer  mIndexBuffer;

    protected int mVertBufferIndex;
    protected int mIndexBufferIndex;
    protected int mTextureCoordBufferIndex;

	public BaseRender(GameEngine game)
	{
		mEngine = game;
	}
	
    /**
     * With capacity 1, render blocks until the renderer takes the previous frame, so the producer
     * runs at most one frame ahead.
     */
    ArrayBlockingQueue<DisplayList.Frame> mFramesToRender = new ArrayBlockingQueue<DisplayList.Frame>( 1 );
    
	public void render(DisplayList.Frame frame)
	{
		try {
			// An interrupt drops this frame silently.
			mFramesToRender.put( frame );
		} catch (InterruptedException ex) { }
	}

	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}
	
	@Override
	public void onDrawFrame(GL10 g)
	{
	}
	
	@Override
	public void onSurfaceCreated(GL10 g, EGLConfig c)
	{
	}
	
	@Override
	public void onSurfaceDestroyed()
	{
		DebugLog.d("baserender", "onSurfaceDestroyed");
		mEngine.onSurfaceDestroyed();
	}

	public void onDestroy() { }

	protected boolean mUseHardwareBuffers = false;

	public void invalidateHardwareBuffers()
    {
        // Only zeroes the stored buffer-object handles and turns hardware buffers off.
        mVertBufferIndex = 0;
        mIndexBufferIndex = 0;
        mTextureCoordBufferIndex = 0;
        mUseHardwareBuffers = false;
    }

	// Builds index, vertex and texture coordinate buffers: one quad per fragment
	void createMemBuf(AnimationMgr animMgr, TextureCache texLib, Resources resources)
	{
	    
	    // Builds once, so later calls return early and fragments added afterwards get no geometry.
	    if( mIndexBuffer != null)
	    return;

	int numFrags = animMgr.mFragments.length;
    mIndexBuffer = ByteBuffer.allocateDirect(numFrags * 6 * CHAR_SIZE)
            .order(ByteOrder.nativeOrder()).asCharBuffer();
    // Two triangles (0,1,2) and (0,2,3) per fragment over vertices from i*4; 16-bit char indices
    // wrap beyond 16384 fragments.
    for( int i = 0; i < numFrags; i++ )
    {
        mIndexBuffer.put(0 + i*6,(char) (0 + i*4));
        mIndexBuffer.put(1 + i*6,(char)(1 + i*4));
        mIndexBuffer.put(2 + i*6,(char)(2 + i*4));
        mIndexBuffer.put(3 + i*6,(char)(0 + i*4));
        mIndexBuffer.put(4 + i*6,(char)(2 + i*4));
        mIndexBuffer.put(5 + i*6,(char)(3 + i*4));
    }


    // Bytes per fragment: 4 per float times 4 vertices times 3 coordinates, or times 2 for UVs.
    mFloatVertexBuffer = ByteBuffer.allocateDirect(4 * numFrags * 4 * 3)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
	mFloatTexCoordBuffer = ByteBuffer.allocateDirect(4 * numFrags * 4 * 2)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

	mVertexBuffer = mFloatVertexBuffer;
	mTexCoordBuffer = mFloatTexCoordBuffer;
	mCoordinateSize = FLOAT_SIZE;
	mCoordinateType = GL10.GL_FLOAT;

	int idx = 0;
	int idxUV = 0;
	for( int k = 0; k < numFrags; k++ )
	{
		AnimationMgr.Fragment f = animMgr.mFragments[k];
		TextureData t = texLib.loadTexture( resources, f.tex.textureId );

		int w = t.width;
		int h = t.height;

		// UVs divide pixels by texture size: u1=64, width u2=32, w=256 gives 0.25 to 0.375.
		float u1 = ( f.u1 ) / w;
		float v1 = (f.v1) / h;
		float u2 = ( f.u1 + f.u2 ) / w;
		float v2 = (f.v1 + f.v2) / h;

		float x1, y1, x2, y2;
		// Positions are divided by the frame size, or the rectangle size when it is 0, then
		// shifted by 0.5: x1=-8, width 32, frame 48 gives x from -0.667 to 0. y is negated, so
		// image-downward maps to lower y.
		float dx2 = ( f.x2 != 0 )? f.x2: Math.abs(f.u2);
		float dy2 = ( f.y2 != 0 )? f.y2: Math.abs(f.v2);

		x1 = ( f.x1 ) / dx2 - 0.5F;
		x2 = ( f.x1 + Math.abs(f.u2) ) / dx2 - 0.5F;
		y1 = -( f.y1 ) / dy2 + 0.5F;
		y2 = -( f.y1 + Math.abs(f.v2) ) / dy2 + 0.5F;

		// Corners go top-left, top-right, bottom-right, bottom-left with z=0, matching the index
		// pattern.
		mFloatVertexBuffer.put( idx++, x1 );
		mFloatVertexBuffer.put( idx++, y1 );
		mFloatVertexBuffer.put( idx++, 0 );

		mFloatTexCoordBuffer.put( idxUV++, u1 );
		mFloatTexCoordBuffer.put( idxUV++, v1 );

		mFloatVertexBuffer.put( idx++, x2 );
		mFloatVertexBuffer.put( idx++, y1 );
		mFloatVertexBuffer.put( idx++, 0 );

		mFloatTexCoordBuffer.put( idxUV++, u2 );
		mFloatTexCoordBuffer.put( idxUV++, v1 );

		mFloatVertexBuffer.put( idx++, x2 );
		mFloatVertexBuffer.put( idx++, y2 );
		mFloatVertexBuffer.put( idx++, 0 );

		mFloatTexCoordBuffer.put( idxUV++, u2 );
		mFloatTexCoordBuffer.put( idxUV++, v2 );

		mFloatVertexBuffer.put( idx++, x1 );
		mFloatVertexBuffer.put( idx++, y2 );
		mFloatVertexBuffer.put( idx++, 0 );

		mFloatTexCoordBuffer.put( idxUV++, u1 );
		mFloatTexCoordBuffer.put( idxUV++, v2 );
	}

	}

    public  void onSurfaceLost() { }
    /**
     * Emptying the queue frees its slot, so a render call blocked in put can finish.
     */
    public  void onPause() { mFramesToRender.clear(); }
    public  void onResume() { }

}
