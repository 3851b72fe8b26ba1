package ru.cylaren.GameEngine;

import android.graphics.Color;
import android.opengl.GLES10;
import android.opengl.GLES11;

import java.nio.Buffer;

/**
 * Draws queued frames of particles as textured quads. useHardwareBuffers true means the three VBOs
 * exist and drawing reads from them; otherwise it reads client-side arrays.
 */
public class SpriteBatchRenderer extends QuadBatch
{
	public SpriteBatchRenderer(GameView view) {
		super(view);
	}

	float cameraZ;
	float offsetX;
	float viewWidth;
	float focusDistance;
	float offsetY;
	float viewHeight;
	float cameraX;
	float cameraY;

	/**
	 * Draws the frame at the head of the queue. itemCount counts the camera too, so a frame with
	 * itemCount 1 or less has no sprites and is dropped. An empty queue is left untouched.
	 */
	@Override
	public final void onDrawFrame() {
		Frame2 frame = this.pendingQueue.peek();
		if (frame == null)
			return;

		final int itemCount = frame.itemCount;
		if (itemCount <= 1) {
			pendingQueue.poll();
			return;
		}

		// The first item holds the camera; the following ones are the sprites.
		final Object[] particles = frame.items.toArray();
		final Particle camera = (Particle) particles[0];

		this.cameraX = camera.x;
		this.cameraY = camera.y;
		this.cameraZ = camera.z;
		this.focusDistance = camera.rotation;
		this.viewWidth = camera.width;
		this.viewHeight = camera.height;
		this.offsetX = frame.screenCenterX * this.viewWidth;
		this.offsetY = frame.screenCenterY * this.viewHeight;

		// GL_ALWAYS lets every fragment pass the depth test, so draw order alone decides overlap.
		GLES10.glDepthFunc(GLES10.GL_ALWAYS);
		GLES10.glEnable(GLES10.GL_DEPTH_TEST);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		GLES10.glShadeModel(GLES10.GL_FLAT);
		GLES10.glEnable(GLES10.GL_ALPHA_TEST);
		GLES10.glAlphaFunc(GLES10.GL_GREATER, 0.0f);
		// Blending for premultiplied alpha.
		GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		GLES10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadIdentity();
		GLES10.glOrthof(0.0f, this.viewWidth, 0.0f, this.viewHeight, 0.0f, 1.0f);
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);

		if (!this.useHardwareBuffers) {
			GLES10.glVertexPointer(3, this.componentType, 0, this.positionBase);
			GLES10.glTexCoordPointer(2, this.componentType, 0, this.texCoordBase);

		} else {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.vertexBufferId);
			GLES11.glVertexPointer(3, this.componentType, 0, 0);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, this.texCoordBufferId);
			GLES11.glTexCoordPointer(2, this.componentType, 0, 0);
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
		}

		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		// Starts non-negative, so blending is taken as off, and it is switched off here, as the
		// previous frame may have ended with it on. It is switched only when the sign of
		// layer changes, and a negative layer draws blended.
		GLES10.glDisable(GLES10.GL_BLEND);
		int currentLayer = 100;
		// color is ARGB, and -1 is opaque white, matching glColor4f above. Each 0..255
		// channel shifted left by 8 becomes 16.16 fixed point, so 255 gives 65280, about 0.996.
		int currentColor = -1;
		int firstIndex;
		TextureData currentTexture = null;
		TextureData texture;
		for (int i = 1; i < itemCount; i++) {
			Particle particle = (Particle) particles[i];

			if (!((currentLayer >= 0) || (particle.layer < 0))) {
				GLES10.glDisable(GLES10.GL_BLEND);
			} else if (!((currentLayer < 0) || (particle.layer >= 0))) {
				GLES10.glEnable(GLES10.GL_BLEND);
			}
			currentLayer = particle.layer;

			if (particle.color != currentColor) {
				currentColor = particle.color;
				GLES10.glColor4x(Color.red(currentColor) << 8, Color.green(currentColor) << 8,
						 Color.blue(currentColor) << 8, Color.alpha(currentColor) << 8);
			}
			texture = particle.texture;
			if (texture != currentTexture) {
				// Textures load lazily on first use. A null texture keeps the previous binding.
				if ((texture != null) && (!texture.loaded)) {
					this.view.textureCache.requestTexture(this.view.resources, texture.textureId);
				}
				if (texture != null) {
					GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture.glTextureId);
					currentTexture = texture;
				}
			}

			// Items with a label are skipped here.
			if (particle.label == null) {
				final float x = particle.x;
				final float y = particle.y;
				final float width = particle.width;
				final float height = particle.height;
				// Depth relative to the camera. Items at or behind it are skipped. Example:
				// focusDistance 10 and length 5 give scale 2, so a sprite 3 units from the view
				// centre is drawn 6 units from the offset.
				final float length = particle.z - this.cameraZ;
				if (!(length <= 0.0f)) {
					final float scale = this.focusDistance / length;
					GLES10.glLoadIdentity();
					// Overlay items are placed directly in view units, with no perspective
					// scaling.
					if (!particle.overlay) {
						GLES10.glTranslatef(this.offsetX + (x - this.cameraX) * scale,
								    this.offsetY + (y - this.cameraY) * scale, 0.0f);
						if (particle.rotation != 0.0f) {
							// rotation is in radians, and glRotatef takes degrees.
							GLES10.glRotatef(57.32484f * particle.rotation, 0.0f, 0.0f, 1.0f);
						}
						GLES10.glScalef(width * scale, height * scale, 1.0f);
					} else {
						GLES10.glTranslatef(x, y, 0.0f);
						if (particle.rotation != 0.0f) {
							GLES10.glRotatef(57.32484f * particle.rotation, 0.0f, 0.0f, 1.0f);
						}
						GLES10.glScalef(width, height, 1.0f);
					}
					// Each quad uses 6 indices. Example: frame 3 starts at index 18, which is byte
					// offset 36 in the VBO because indices are 16-bit.
					firstIndex = particle.frame * 6;
					if (!this.useHardwareBuffers) {
						GLES10.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT,
								      ((Buffer) this.indexBuffer).position(firstIndex));
					} else {
						GLES11.glDrawElements(GLES10.GL_TRIANGLES, 6, GLES10.GL_UNSIGNED_SHORT, firstIndex * 2);
					}
				}
			}
		}

		// Unbound so later client-array draws are not read as VBO offsets.
		if (this.useHardwareBuffers) {
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
		pendingQueue.poll();
	}

	@Override
	public final void onSurfaceChanged(int width, int height) {
		// Integer division: true only for widths up to 400. A width of 0 throws
		// ArithmeticException.
		if (800 / width >= 2) {
			TextureCache.textureScaleOption.freeze();
		}
		GLES10.glViewport(0, 0, width, height);
		this.view.postResize(width, height);
	}

	@Override
	public final void onSurfaceCreated() {
		this.releaseGlResources();
		GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_FASTEST);
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES10.glShadeModel(GLES10.GL_FLAT);
		GLES10.glDisable(GLES10.GL_DEPTH_TEST);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glEnable(GLES10.GL_DITHER);
		GLES10.glDisable(GLES10.GL_LIGHTING);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		String extensions = GLES10.glGetString(GLES10.GL_EXTENSIONS);
		String version = GLES10.glGetString(GLES10.GL_VERSION);
		boolean software = GLES10.glGetString(GLES10.GL_RENDERER).contains("PixelFlinger");
		boolean hasOpenGl1 = version.contains("1.0");
		// VBOs are used unless the renderer is software or GL 1.0 lacks the VBO extension
		final boolean useVbo = (software || (hasOpenGl1 && !extensions.contains("vertex_buffer_object"))) ? false : true;

		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, this.view.textureCache.maxTextureSizeBuf, 0);
		this.view.textureCache.preloadAll(this.view.resources);
		buildQuads(this.view.registry, this.view.textureCache, this.view.resources);
		// Skipped when buffers already exist, so they are not generated twice.
		if (useVbo && !this.useHardwareBuffers) {
			int tempArray[] = new int[1];
			GLES11.glGenBuffers(1, tempArray, 0);
			vertexBufferId = tempArray[0];
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vertexBufferId);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, positionBase.capacity() * componentCount,
					    positionBase, GLES11.GL_STATIC_DRAW);

			GLES11.glGenBuffers(1, tempArray, 0);
			texCoordBufferId = tempArray[0];
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, texCoordBufferId);
			GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, texCoordBase.capacity() * componentCount,
					    texCoordBase, GLES11.GL_STATIC_DRAW);
			GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

			GLES11.glGenBuffers(1, tempArray, 0);
			indexBufferId = tempArray[0];
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
			// Size in bytes is 2 per 16-bit index.
			GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2,
					    indexBuffer, GLES11.GL_STATIC_DRAW);
			GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
			useHardwareBuffers = true;
			assert (vertexBufferId != 0);
			assert (texCoordBufferId != 0);
			assert (indexBufferId != 0);
		}
		this.view.updateViewOffset();
	}

	@Override
	public final void releaseGlResources() {
		if (useHardwareBuffers) {
			int[] arrayOfInt = new int[1];

			arrayOfInt[0] = vertexBufferId;
			GLES11.glDeleteBuffers(1, arrayOfInt, 0);

			arrayOfInt[0] = texCoordBufferId;
			GLES11.glDeleteBuffers(1, arrayOfInt, 0);

			arrayOfInt[0] = indexBufferId;
			GLES11.glDeleteBuffers(1, arrayOfInt, 0);

			invalidateHardwareBuffers();
		}
		this.view.textureCache.releaseTextures();
	}

}
