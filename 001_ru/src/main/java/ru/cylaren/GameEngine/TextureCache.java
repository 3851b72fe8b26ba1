package ru.cylaren.GameEngine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Fixed table of 127 texture slots using open addressing. A texture's home slot is textureId %
 * 127, and collisions move on to the next slot. GL calls in this class belong on the render
 * thread; TextureLoader only decodes.
 */
public class TextureCache {
	public static Parameter textureScaleOption = Parameter.getOrCreate("TextureGlobalScale", 1f, "scaling down to reduce memory");
	public static Parameter mipmapOption = Parameter.getOrCreate("Mipmap", 0f, "0,1 - off/on");
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	public int[] maxTextureSizeBuf = new int[1];
	/** if true, queued textures are loaded with high priority and waited for */
	public boolean asyncLoad = false;
	
	// slots for loaded textures
	TextureData[] slots;
	int[] textureIdBuf;
	public int usedSlots = 0;
	TextureLoader loader = null;
	/* number of textures uploaded to gfx card since last release */
	public int uploadedCount = 0;
	int updateCursor = 0;
	
	public int glVersion; 

	Resources resources;
	
	/**
	 * Holds at most two decoded textures waiting for upload. The loader thread blocks on put until
	 * processReadyQueue drains it, which bounds decoded memory.
	 */
	public ArrayBlockingQueue readyQueue = new ArrayBlockingQueue(2);
	
	public TextureCache(int v) {
		this.glVersion = v;
		slots = new TextureData[127];
		for (int i=0; i < slots.length; i++) {
			slots[i] = new TextureData();
		}
		textureIdBuf = new int[1];
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/** returns slot if texture exist or free slot index, or -1 if no one) */
	private int findSlotIndex(int key, int textureId) {
		for (int i=0; i < slots.length; i++) {
			int k = (key + i) % slots.length;
			if (slots[k].textureId == textureId) {
				return k;
			}
			// if we found free slot, we can stop searching
			if (slots[k].textureId == -1) break;
		}
		return -1;
	}
	
	/**
	 * returns slot for texture, taking a free slot if needed; null if there is no free slot
	 */
	public final TextureData acquireSlot(int textureId) {
		TextureData slot, result = null;
		// textureId must be non-negative, since a negative Java % result would index out of
		// bounds. Example: id 300 has home slot 300 % 127 = 46.
		int k = textureId % slots.length;
		slot = findSlotIndex(k, textureId) == -1 ? null : slots[findSlotIndex(k, textureId)];

		// need to create slot
		if (slot == null) {
			// find free slot
			k = findSlotIndex(textureId % slots.length, -1);
			// k is -1 when all 127 slots are taken, and the method then returns null.
			if (k != -1) {
				slots[k].textureId = textureId;
				// glTextureId -1 means there is no GL texture name yet; uploadTexture generates one
				// on first use.
				slots[k].glTextureId = -1;
				slots[k].format = 0;
				slots[k].offset = 0;
				result = slots[k];
				usedSlots++;
			}
		} else {
			// okay, we've already had placed slot for this texture
			result = slot;
		}
		return result;
	}
	
	/**
	 * With uploadAtOnce false, GLES 1 decodes and uploads now, while GLES 2 queues the texture to
	 * the loader.
	 */
	public final TextureData requestTexture(Resources r, int textureId) {
		return uploadTexture(r, acquireSlot(textureId), false);
	}

	/**
	 * must be called by renderer from render thread
	 * release all allocated textures in graphics card
	 */
	public final void releaseTextures() {
		// The loader is asked to stop and is dropped; preloadAll starts a new one.
		if (loader != null) {
			loader.requestStop();
			loader = null;
		}
		// Every slot with a generated GL name, loaded or still waiting for its upload, has it
		// deleted here.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].textureId != -1 && slots[i].glTextureId != -1) {
				assert(slots[i].glTextureId != -1);
				textureIdBuf[0] = slots[i].glTextureId;
				slots[i].glTextureId = -1;
				slots[i].loaded = false;
				if (glVersion == 2) {
					GLES20.glDeleteTextures(1, textureIdBuf, 0);
					int error = GLES20.glGetError();
					if (error != 0) {
						String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + slots[i].textureId;
					}
				} else {
					GLES10.glDeleteTextures(1, textureIdBuf, 0);
					int error = GLES10.glGetError();
					if (error != 0) {
						String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + slots[i].textureId;
					}
				}
									
			}
		}
		// setup for reopening
		for (int i=0; i < slots.length; i++) {
			// Slots keep their textureId, so the same textures are loaded again. Clearing
			// glTextureId makes uploadTexture generate a fresh name.
			if (slots[i].textureId != -1) {
				slots[i].glTextureId = -1;
				slots[i].loaded = false;
			}
		}
		uploadedCount = 0;
	}
	
	/**
	 * must be called by renderer from render thread
	 * starts the loader thread (GLES 2) and reads sizes of all textures not loaded yet
	 */
	public final void preloadAll(Resources resources) {
		this.resources = resources;
		// Only GLES 2 decodes on a separate thread; GLES 1 uploads inside uploadTexture.
		if (glVersion == 2) {
			loader = new TextureLoader(this, resources);
			loader.start();
		}
		for (int i=0; i < slots.length; i++) {
			if (slots[i].textureId != -1 && !slots[i].loaded) {
				// uploadAtOnce true only reads sizes; the slot stays not loaded until updateTick
				// loads it.
				uploadTexture(resources, slots[i], true);
			}
		}
	}

	/**
	 * dirty marks the slot as an ETC1 raw resource, so PKM data is read instead of a bitmap.
	 */
	public final TextureData acquireEtcSlot(int textureId) {
		TextureData texture = acquireSlot(textureId);
		if (texture != null) {
			texture.dirty = true;
		}
		return texture;
	}

	/**
	 * Reads only the texture size and leaves the slot not loaded; see uploadTexture.
	 */
	public final TextureData loadTexture(Resources r, int textureId) {
		return uploadTexture(r, acquireSlot(textureId), true);
	}
	
	/**
	 * Fills width/height with the source size and format/offset with the size to upload. Returns
	 * null for ETC1 slots and when forAnalys is set, since BitmapFactory then decodes bounds only.
	 * Example: 1024x4096 with scale 1 and a 2048 limit gives 1024x2048, so each axis is clamped on
	 * its own and the aspect ratio can change.
	 */
	private Bitmap decodeBitmap(Resources r, TextureData d, int maxTextureSize, boolean forAnalys) {
		Bitmap bitmap = null;
		if (d.dirty) {
			try {
				InputStream is;
				// width 0 means the header has not been read yet, so each ETC1 slot reads it once.
				if (d.width == 0) {
					// read size from the PKM header only
					is = r.openRawResource(d.textureId);
					byte[] a = new byte[64];	
					is.read(a, 0, ETC1.ETC_PKM_HEADER_SIZE);
					// The ETC1 helpers read from a Buffer, so the header bytes are copied into a
					// direct native-order one and rewound.
					ByteBuffer pkmHeaderBuf = ByteBuffer.allocateDirect(ETC1.ETC_PKM_HEADER_SIZE).order(ByteOrder.nativeOrder());			
					pkmHeaderBuf.put(a, 0, ETC1.ETC_PKM_HEADER_SIZE);
					pkmHeaderBuf.position(0);
					ETC1.isValid(pkmHeaderBuf);
					int w = ETC1.getWidth(pkmHeaderBuf);
					int h = ETC1.getHeight(pkmHeaderBuf);
					d.format = d.width = w;
					d.offset = d.height = h;
					is.close();
				}
			} catch (IOException ex) {
			}
		} else {
			decodeOptions.inScaled = false;
			decodeOptions.inJustDecodeBounds = forAnalys;
			decodeOptions.inDither = false;
			bitmap = BitmapFactory.decodeResource(r, d.textureId, decodeOptions);
	
			if (forAnalys) {
				d.width = decodeOptions.outWidth;
				d.height = decodeOptions.outHeight;
			} else {
				d.width = bitmap.getWidth();
				d.height = bitmap.getHeight();
			}
	
			// TextureGlobalScale must be at least 1; 0 would throw ArithmeticException.
			int w = d.width / textureScaleOption.intValue; 
			int h = d.height / textureScaleOption.intValue; 
			if (w > maxTextureSize) {
				w = maxTextureSize;
			}
			if (h > maxTextureSize) {
				h = maxTextureSize;
			}
			// scaled size, clamped to the max texture size
			d.format = w;
			d.offset = h;
			// bitmap is null after a bounds-only decode, so scaling happens only for full decodes.
			if (bitmap != null && (w != d.width || h != d.height)) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
				// The unscaled bitmap is recycled at once so the two do not both stay in memory.
				bitmap.recycle();
				bitmap = scaledBitmap;
			}
		}
		return bitmap;
	}
	
	/** Returns texture data with attached texture
	 * 
	 * @param uploadAtOnce - if true, only the texture size is read; otherwise the texture is
	 *                       uploaded here (GLES 1) or queued to the loader thread (GLES 2)
	 */
	private TextureData uploadTexture(Resources r, TextureData d, boolean uploadAtOnce) {		
		// acquireSlot gives null when all slots are taken; there is then nothing to load.
		if (d == null) return null;
		if (glVersion == 2) {
			if (!d.loaded) {
				// textureId -1 marks a free slot, so there is nothing to load.
				if (d.textureId == -1) return d;
				if (d.glTextureId == -1) {
					// The name is generated here before queuing, because processReadyQueue binds
					// d.glTextureId and the loader thread makes no GL calls.
					GLES20.glGenTextures(1, textureIdBuf, 0);
					int error = GLES20.glGetError();
					if (error != 0) {
						String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
					}
					d.glTextureId = textureIdBuf[0];
				}
				// first decode for analis
				Bitmap bitmap = decodeBitmap(r, d, maxTextureSizeBuf[0], true);
				if (uploadAtOnce) {
					if (bitmap != null) {
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, d.glTextureId);
						int error = GLES20.glGetError();
						if (error != 0) {
							String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
						}
			
						GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
						GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
						GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
						GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
						error = GLES20.glGetError();
						if (error != 0) {
							String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
						}
						bitmap.recycle();
					}
					// With uploadAtOnce true this always stores false, so updateTick picks the
					// slot up again.
					d.loaded = !uploadAtOnce;
				} else {
					// With no loader nothing is queued and the slot stays not loaded for a later
					// tick. asyncLoad makes enqueue block this thread until the texture is
					// uploaded.
					if (loader != null)
						loader.enqueue(d, asyncLoad);
				}
			}
		} else {
			assert(r != null);
			assert(d != null);
			if (!d.loaded) {
				if (d.textureId == -1) return d;
				if (d.glTextureId == -1) {
					GLES10.glGenTextures(1, textureIdBuf, 0);
					int error = GLES10.glGetError();
					if (error != 0) {
						String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
					}					
					assert(error == 0);
					d.glTextureId = textureIdBuf[0];
				}
				// Parameters and the image apply to the bound texture, so binding must come first.
				GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, d.glTextureId);
				int error = GLES10.glGetError();
				if (error != 0) {
					String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
				}					
				assert(error == 0);
			
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
	
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_REPEAT);
				GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_REPEAT);
				// MODULATE multiplies the texture by the current color.
				GLES10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
	
				// uploadAtOnce doubles as forAnalys here: true reads only the size and yields no
				// bitmap.
				Bitmap bitmap = decodeBitmap(r, d, maxTextureSizeBuf[0], uploadAtOnce);
				if (bitmap != null) {
					GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
					error = GLES10.glGetError();
					if (error != 0) {
						String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
					}					
					assert(error==0);
					bitmap.recycle();
				}
				d.loaded = !uploadAtOnce;
			}
		}
		return d;
	}
	
	/** Process ready textures queue */
	public final void processReadyQueue() {
		// Each entry is peeked, uploaded and only then polled. The loader, blocked on the full
		// queue, cannot add more until the upload ends.
		TextureData d = (TextureData)readyQueue.peek();
		while (d != null) {
			if ((d.bitmap != null || d.buffer != null) && !d.loaded) {
				new StringBuilder().append(d.format).append(",").append(d.offset).append(",").append(d.textureId).toString();
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, d.glTextureId);
				int error = GLES20.glGetError();
				if (error != 0) {
					String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
				}
	
				// mipmaps are built from the bitmap only, ETC1 data is uploaded without them
				boolean useMipmap = (mipmapOption.intValue > 0) && d.bitmap != null;
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	
				if (useMipmap) {
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					
					int level = 0;
					int w = d.bitmap.getWidth();
					int h = d.bitmap.getHeight();
					// Each level halves both sides, never below 1, down to 1x1, and recycles the
					// previous bitmap. Example: 256x64 gives levels 0 to 8: 256x64, 128x32, …,
					// 4x1, 2x1, 1x1.
					while (true) {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, d.bitmap, 0);
						error = GLES20.glGetError();
						if (error != 0) {
							String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
						}					
						if (w == 1 && h == 1) break;
						int nextW = w >> 1;
						int nextH = h >> 1;
						if (nextW < 1)
							nextW = 1;
						if (nextH < 1)
							nextH = 1;
						Bitmap reducedBitmap = Bitmap.createScaledBitmap(d.bitmap, nextW, nextH, true);
						d.bitmap.recycle();
						d.bitmap = reducedBitmap;
						w = nextW;
						h = nextH;
						level++;
					}
				} else {
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					if (d.buffer != null) {
						// format and offset hold the ETC1 width and height. ETC1Util.loadTexture
						// falls back to decoding to GL_RGB, GL_UNSIGNED_BYTE where ETC1 is
						// unsupported.
						ETC1Util.ETC1Texture texture = new ETC1Util.ETC1Texture(d.format, d.offset, d.buffer);
						ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
					} else {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, d.bitmap, 0);
					}
					error = GLES20.glGetError();
					if (error != 0) {
						String errorString = "GLError: " + error + " (" + GLU.gluErrorString(error) + "): " + d.textureId;
					}
				}
			}
			// Decoded data is dropped for every polled entry, uploaded or not.
			if (d.bitmap != null) {
				d.bitmap.recycle();
				d.bitmap = null;
			}
			if (d.buffer != null) {
				d.buffer = null;
			}
			uploadedCount++;
			String uploadedStr = "" + uploadedCount;
			// An entry is marked loaded even if it carried no data, so updateTick will not queue
			// it again.
			d.loaded = true;
			readyQueue.poll();
			d = (TextureData)readyQueue.peek();
		}
	}

	/** Loads or queues the next texture not loaded yet, then uploads decoded ones */
	public final void updateTick() {
		// Scans at most 16 slots per tick from a round-robin cursor and handles at most one
		// unloaded texture, spreading loading over frames. An idle sweep of all 127 slots takes 8
		// ticks.
		for (int i = 0; i < 16; i++) {
			// TODO May be do not do this loop all the time?
			int cursor = updateCursor;
			updateCursor = (updateCursor + 1) % slots.length;
			if (slots[cursor].textureId != -1 && !slots[cursor].loaded) {
				uploadTexture(resources, slots[cursor], false);
				break;
			}
		}
		processReadyQueue();
	}

}
