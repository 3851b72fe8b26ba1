/*
 * Renders queued DisplayList frames with OpenGL ES 2.0. onSurfaceCreated first clears whatever an
 * earlier context left, then preloads textures, fills the vertex, texture-coordinate and index
 * arrays through createMemBuf, uploads them into three GPU buffers and links four shader programs
 * that share one vertex shader. onDrawFrame peeks the oldest queued frame, takes the camera from
 * its first primitive and draws each later primitive as one indexed quad. It switches blending,
 * texture units and program only when a primitive needs a different one. Only after drawing does
 * it record the texture count in the frame and remove the frame from the queue.
 */
package ru.cylaren.GameEngine;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.FloatMath;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES2 renderer: draws the DisplayList frames as GLRenderer does, with four shader programs:
 * slot 1 adds a tint, slot 2 masks with the fragment's alpha texture (tex2), slot 3 has both.
 */
public class GL2Render extends BaseRender {

	/**
	 * Handle and locations of one linked program. A program value of 0 marks a slot whose compile
	 * or link failed, and onDrawFrame skips such slots.
	 */
	static class Program {
		int program = 0;
		/**
		 * A location is -1 when the program has no such uniform, so colorLocation is -1 in slots 0
		 * and 2 and alphaTextureLocation is -1 in slots 0 and 1; the draw loop checks for this.
		 */
		int positionLocation, texCoordLocation, mvpLocation, colorLocation, textureLocation, alphaTextureLocation;
	}

	/**
	 * Shared by all four programs: it moves each vertex by uMVPMatrix and passes the texture
	 * coordinate on unchanged.
	 */
	private static final String sVertexShader = "uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = aTextureCoord;\n}\n";
	/**
	 * Indexed by the slot number worked out in onDrawFrame. The mask multiplies all four channels
	 * by the mask's red value, so a color that is already premultiplied stays premultiplied.
	 */
	private static final String[] sFragmentShaders = {
		"precision mediump float;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n",
		"precision mediump float;\nuniform lowp vec4 vColor;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord) * vColor;\n}\n",
		"precision mediump float;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nuniform lowp sampler2D sAlphaTexture;\nvoid main() {\n  vec4 colour = texture2D(sTexture, vTextureCoord);\n  colour *= texture2D(sAlphaTexture, vTextureCoord).r;\n  gl_FragColor = colour;\n}\n",
		"precision mediump float;\nuniform lowp vec4 vColor;\nvarying vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nuniform lowp sampler2D sAlphaTexture;\nvoid main() {\n  vec4 colour = texture2D(sTexture, vTextureCoord);\n  colour *= texture2D(sAlphaTexture, vTextureCoord).r;\n  gl_FragColor = colour * vColor;\n}\n"
	};

	/**
	 * Slot i is linked from sFragmentShaders[i].
	 */
	Program[] mPrograms = new Program[4];
	/**
	 * mProjection is rebuilt each frame, mModel is rewritten for each primitive, and mMVP is
	 * scratch space for their product.
	 */
	private float[] mProjection = new float[16];
	private float[] mModel = new float[16];
	private float[] mMVP = new float[16];

	/**
	 * Copied from the frame's camera primitive. camFw and camFh are the point in projection units
	 * where the camera centre lands.
	 */
	float camX, camY, camZ, camF, camW, camH, camFw, camFh;

	/**
	 * The model matrix starts as identity once. drawPrimitive only writes elements 0, 1, 4, 5, 12
	 * and 13, so z scale and w stay 1.
	 */
	public GL2Render(GameEngine engine) {
		super(engine);
		for (int i = 0; i < mPrograms.length; i++)
			mPrograms[i] = new Program();
		Matrix.setIdentityM(mModel, 0);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// The frame is peeked, not removed, and is polled only after drawing finishes.
		DisplayList.Frame frame = mFramesToRender.peek();
		if (frame == null)
			return;

		// Index 0 is the camera, so a frame holding only the camera draws nothing but still
		// updates the texture tick and is polled.
		int size = frame.mNumPrimitives;
		if (size > 1) {
			Object[] prims = frame.mList.toArray();
			// the first primitive of a frame carries the camera parameters
			DisplayList.Primitive camera = (DisplayList.Primitive)prims[0];
			camX = camera.x; camY = camera.y; camZ = camera.z; camF = camera.angle;
			// Example: with screenWCenter 0.5 and camW 24, camFw is 12.
			camW = camera.w; camH = camera.h; camFw = frame.screenWCenter * camW; camFh = frame.screenHCenter * camH;

			// Units are camera units, not pixels: x runs 0..camW and y runs 0..camH, with y
			// pointing up.
			Matrix.orthoM(mProjection, 0, 0, camW, 0, camH, 0, 1);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// This blend function expects colors premultiplied by alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// Attribute locations may differ between programs, so each gets the buffer pointers.
			for (int i = 0; i < mPrograms.length; i++) {
				Program p = mPrograms[i];
				if (p.program == 0)
					continue;
				// glVertexAttribPointer records the buffer bound to GL_ARRAY_BUFFER at that
				// moment, so each buffer must be bound before its pointer is set.
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertBufferIndex);
				fix.android.opengl.GLES20.glVertexAttribPointer(p.positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
				GLES20.glEnableVertexAttribArray(p.positionLocation);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
				fix.android.opengl.GLES20.glVertexAttribPointer(p.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
				GLES20.glEnableVertexAttribArray(p.texCoordLocation);
			}
			// Once this is bound, the last argument of glDrawElements is a byte offset into the
			// index buffer.
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);

			// Caches that avoid redundant binds. curProgram -1 makes the first primitive always
			// select its program.
			TextureData curTex = null, curAlpha = null;
			int curProgram = -1;
			// 100 counts as non-negative, which matches the blend state being disabled on the next
			// line, so the first negative layer turns blending on.
			int prevLayer = 100;
			GLES20.glDisable(GLES20.GL_BLEND);
			for (int i = 1; i < size; ++i) {
				DisplayList.Primitive prim = (DisplayList.Primitive)prims[i];
				// A negative renderLayer means blended drawing; blend state changes only when the
				// layer sign flips.
				if (prevLayer < 0 && prim.renderLayer >= 0) {
					GLES20.glDisable(GLES20.GL_BLEND);
				} else if (prevLayer >= 0 && prim.renderLayer < 0) {
					GLES20.glEnable(GLES20.GL_BLEND);
				}
				prevLayer = prim.renderLayer;
				// The main texture goes on unit 0 and the alpha mask on unit 1. A null texture keeps
				// the previous binding.
				if (prim.tex != null && prim.tex != curTex) {
					curTex = prim.tex;
					bindTexture(GLES20.GL_TEXTURE0, curTex);
				}
				if (prim.tex2 != null && prim.tex2 != curAlpha) {
					curAlpha = prim.tex2;
					bindTexture(GLES20.GL_TEXTURE1, curAlpha);
				}
				// Example: color 0x80ffffff with a mask texture gives 1 + 2 = slot 3; opaque white
				// without a mask gives slot 0.
				int index = (prim.color != 0xffffffff ? 1 : 0) + (prim.tex2 != null ? 2 : 0);
				Program p = mPrograms[index];
				if (p.program == 0)
					continue;
				// Sampler units are set only when the program changes: the main texture samples
				// unit 0 and the mask samples unit 1.
				if (index != curProgram) {
					curProgram = index;
					GLES20.glUseProgram(p.program);
					GLES20.glUniform1i(p.textureLocation, 0);
					if (p.alphaTextureLocation != -1)
						GLES20.glUniform1i(p.alphaTextureLocation, 1);
				}
				// The color is sent for every primitive because it can differ each time. Example:
				// 0xff808080 becomes about (0.502, 0.502, 0.502, 1).
				if (p.colorLocation != -1) {
					GLES20.glUniform4f(p.colorLocation, Color.red(prim.color) / 255f, Color.green(prim.color) / 255f,
							Color.blue(prim.color) / 255f, Color.alpha(prim.color) / 255f);
				}
				drawPrimitive(prim, p);
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		// The texture library ticks once per frame, even when the frame had nothing to draw.
		mEngine.mTexLib.updateTick();
		frame.numLoadedTextures = mEngine.mTexLib.uploadedCount;
		mFramesToRender.poll();
	}

	private void bindTexture(int unit, TextureData tex) {
		GLES20.glActiveTexture(unit);
		// asyncLoad is set only for this request and cleared straight after it.
		if (!tex.loaded) {
			// waits until the loader thread has decoded it and it is uploaded
			mEngine.mTexLib.asyncLoad = true;
			mEngine.mTexLib.requestTexture(mEngine.mResources, tex.textureId);
			mEngine.mTexLib.asyncLoad = false;
		}
		// Binds to the unit chosen by glActiveTexture above, so those two calls must stay in this
		// order.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.glTextureId);
	}

	private void drawPrimitive(DisplayList.Primitive prim, Program p) {
		// Text primitives are not drawn by this renderer.
		if (prim.text != null)
			return;
		// Primitives at or behind the camera depth are skipped.
		float dw = prim.z - camZ;
		if (dw <= 0)
			return;
		// perspective scale factor
		dw = camF / dw;

		float X, Y, w, h;
		// Example: camF 10 and a depth gap of 20 give dw 0.5; with camX 30, prim.x 32 and camFw
		// 12, X is 12 + 2 * 0.5 = 13. Overlay primitives skip this and are placed in projection
		// units as given.
		if (!prim.isOverlay) {
			X = camFw + (prim.x - camX) * dw;
			Y = camFh + (prim.y - camY) * dw;
			w = prim.w * dw;
			h = prim.h * dw;
		} else {
			X = prim.x;
			Y = prim.y;
			w = prim.w;
			h = prim.h;
		}
		// An angle of 0 skips the trigonometry and leaves the identity rotation.
		float cos = 1.0f, sin = 0.0f;
		if (prim.angle != 0) {
			cos = FloatMath.cos(prim.angle);
			sin = FloatMath.sin(prim.angle);
		}
		// scale, then rotate, then move (column-major)
		mModel[0] = w * cos;
		mModel[1] = w * sin;
		mModel[4] = -h * sin;
		mModel[5] = h * cos;
		// The translation column puts the quad's local origin at (X, Y).
		mModel[12] = X;
		mModel[13] = Y;
		// The product is projection times model, so the model transform applies to each vertex
		// first.
		Matrix.multiplyMM(mMVP, 0, mProjection, 0, mModel, 0);
		GLES20.glUniformMatrix4fv(p.mvpLocation, 1, false, mMVP, 0);

		// Each animation frame owns 6 indices of 2 bytes, e.g. frame 3 starts at byte 36.
		fix.android.opengl.GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, prim.frame * 6 * 2);
	}

	/**
	 * Returns a shader handle, or 0 if creation or compilation fails. A failed shader is logged
	 * and deleted.
	 */
	private int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] status = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				DebugLog.e("GL2Render", "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * p.program is cleared first, so any failure leaves the slot disabled. Locations are read even
	 * then, but onDrawFrame never uses a slot whose program is 0.
	 */
	private void loadProgram(Program p, String fragmentSource) {
		p.program = 0;
		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, sVertexShader);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (vertexShader != 0 && fragmentShader != 0) {
			int program = GLES20.glCreateProgram();
			if (program != 0) {
				GLES20.glAttachShader(program, vertexShader);
				GLES20.glAttachShader(program, fragmentShader);
				GLES20.glLinkProgram(program);
				int[] status = new int[1];
				GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
				// A link failure deletes the program without logging it.
				if (status[0] != GLES20.GL_TRUE) {
					GLES20.glDeleteProgram(program);
					program = 0;
				}
			}
			p.program = program;
		}
		// The program keeps the shaders alive while it is attached to them.
		if (vertexShader != 0)
			GLES20.glDeleteShader(vertexShader);
		if (fragmentShader != 0)
			GLES20.glDeleteShader(fragmentShader);
		p.positionLocation = GLES20.glGetAttribLocation(p.program, "aPosition");
		p.texCoordLocation = GLES20.glGetAttribLocation(p.program, "aTextureCoord");
		p.mvpLocation = GLES20.glGetUniformLocation(p.program, "uMVPMatrix");
		p.colorLocation = GLES20.glGetUniformLocation(p.program, "vColor");
		p.textureLocation = GLES20.glGetUniformLocation(p.program, "sTexture");
		p.alphaTextureLocation = GLES20.glGetUniformLocation(p.program, "sAlphaTexture");
	}

	@Override
	public void onDestroy() {
		// Handles are reset to 0 so a second call, or a draw before relinking, skips them.
		for (int i = 0; i < mPrograms.length; i++) {
			if (mPrograms[i].program != 0) {
				GLES20.glDeleteProgram(mPrograms[i].program);
				mPrograms[i].program = 0;
			}
		}
		// Buffers are deleted only if onSurfaceCreated created them.
		if (mUseHardwareBuffers) {
			int[] buffers = { mVertBufferIndex, mTextureCoordBufferIndex, mIndexBufferIndex };
			GLES20.glDeleteBuffers(3, buffers, 0);
			invalidateHardwareBuffers();
		}
		mEngine.mTexLib.releaseTextures();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Buffer ids, programs and textures from a previous context are reset before being
		// recreated.
		onDestroy();

		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glEnable(GLES20.GL_DITHER);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Filled in before preloadAll runs.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, mEngine.mTexLib.maxTextureSizeBuf, 0);
		mEngine.mTexLib.preloadAll(mEngine.mResources);
		createMemBuf(mEngine.animMgr, mEngine.mTexLib, mEngine.mResources);

		// Must follow createMemBuf, since the buffers are uploaded from the arrays it fills.
		int[] buffer = new int[3];
		GLES20.glGenBuffers(3, buffer, 0);
		mVertBufferIndex = buffer[0];
		mTextureCoordBufferIndex = buffer[1];
		mIndexBufferIndex = buffer[2];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertBufferIndex);
		// Sizes are in bytes: element count times mCoordinateSize for coordinates, and times
		// CHAR_SIZE for the 16-bit indices.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexBuffer.capacity() * mCoordinateSize, mVertexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mTexCoordBuffer.capacity() * mCoordinateSize, mTexCoordBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity() * CHAR_SIZE, mIndexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		// Tells onDestroy that there are buffers to delete.
		mUseHardwareBuffers = true;

		for (int i = 0; i < mPrograms.length; i++)
			loadProgram(mPrograms[i], sFragmentShaders[i]);

		// The engine is told only after buffers and programs are ready.
		mEngine.onSurfaceCreated();
	}

	/**
	 * Example: width 480 gives 800 / 480 = 1, so nothing is frozen; width 320 gives 2 and freezes
	 * the texture scale option. The viewport then covers the whole surface before the engine hears
	 * the new size.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Integer division: holds for widths up to 400.
		if (800 / width >= 2) {
			// narrow screen: use the reduced texture scale, not persisted
			TextureCache.textureScaleOption.freeze();
		}
		GLES20.glViewport(0, 0, width, height);
		mEngine.onSurfaceChanged(width, height);
	}
}
