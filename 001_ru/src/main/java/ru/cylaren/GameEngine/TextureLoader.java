/*
 * Background thread that decodes textures for a TextureCache. enqueue places a slot on the high or
 * low priority queue and wakes the thread. run decodes the head of the high queue first: ETC1 raw
 * data for dirty slots, a scaled bitmap otherwise. It hands the result to owner.readyQueue and
 * only then removes it from its queue, so the duplicate checks in enqueue still see it. The render
 * thread uploads it in processReadyQueue.
 */
package ru.cylaren.GameEngine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

/** Thread for async loading of textures */
final class TextureLoader extends Thread {
	/* Cache (owner) */
	final TextureCache owner;
	/* uses for suspending this thread and avoid wasting cpu time */
	Object queueLock = new Object();
	Object readyLock = new Object();
	/**
	 * Volatile so the run loop sees a stop set from the render thread.
	 */
	volatile boolean stopped = false;
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/* normal requests to load texture */
	ArrayBlockingQueue lowPriorityQueue = new ArrayBlockingQueue(100 + 28);
	/* only for critical requests */
	ArrayBlockingQueue highPriorityQueue = new ArrayBlockingQueue(100 + 28);
	/* max texture size reported by GL */
	int maxTextureSize;
	
	/**
	 * Queries GL_MAX_TEXTURE_SIZE through GLES20, so it must be built on the thread holding the GL
	 * context. The value is also kept in owner's buffer, which TextureCache reads when decoding.
	 */
	public TextureLoader(TextureCache owner, Resources r) {
		super();
		this.owner = owner;
		owner.resources = r;
		decodeOptions.inScaled = false;
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inDither = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, owner.maxTextureSizeBuf, 0);
		maxTextureSize = owner.maxTextureSizeBuf[0];
	}

	public final void requestStop() {
		stopped = true;
		synchronized (queueLock) {
			queueLock.notifyAll();
		}
	}
	
	/**
	 * Slots already loaded or already queued at that priority are ignored, and put blocks while a
	 * queue holds 128 entries. A hurried request for a slot in the low queue is also added to the
	 * high one.
	 */
	public final void enqueue(TextureData texture, boolean hurry) {
		if (texture.loaded) return;
		if (!hurry) {
			// this check is primitive, but better than nothing
			if (!lowPriorityQueue.contains(texture) && !highPriorityQueue.contains(texture)) {
				try {
					lowPriorityQueue.put(texture);
				} catch (InterruptedException e) {					
				}
			} else
				return;
		} else {
			if (!highPriorityQueue.contains(texture)) {
				try {
					highPriorityQueue.put(texture);
				} catch (InterruptedException ex) {
				}
			} else
				return;
		}
		synchronized (queueLock) {
			queueLock.notifyAll();
		}
		// if it was hurried request, we'll do some waiting for it
		while(hurry) {
			// processReadyQueue makes GLES20 calls, so a hurried enqueue must come from the GL
			// thread; it waits in 200 ms steps, with no overall limit, until the slot is loaded.
			owner.processReadyQueue();
			if (texture.loaded)
				return;
			try {
				synchronized(readyLock) {
					readyLock.wait(200);
				}
			} catch (InterruptedException e1) {
			}
		}
	}
	
	@Override
	public final void run() {
		this.setName("TLThread " + this.getId());
		StringBuilder str = new StringBuilder();
		str.append("starting tid=").append(this.getId());
		while(!stopped) {
			ArrayBlockingQueue currentQueue = highPriorityQueue;
			TextureData d = (TextureData)currentQueue.peek();
			if (d == null) {
				currentQueue = lowPriorityQueue;
				d = (TextureData)currentQueue.peek();
			}
			if (d == null) {
				try {
					// Checked again under the lock that enqueue and requestStop notify on, so
					// neither is lost between the peeks above and the wait.
					synchronized (queueLock) {
						if (!stopped && highPriorityQueue.isEmpty() && lowPriorityQueue.isEmpty())
							queueLock.wait();
					}
				} catch (InterruptedException ex) {
					
				}
				continue;
			}
			// Skips a slot loaded since it was queued, such as one also queued at the other
			// priority.
			if (d.loaded) {
				currentQueue.poll();
				continue;
			}
			int width = 0;
			int height = 0;
			// format and offset carry the ETC1 width and height that processReadyQueue passes to
			// ETC1Texture.
			if (d.dirty) {
				try {
					InputStream is = owner.resources.openRawResource(d.textureId);
					ETC1Util.ETC1Texture texture = ETC1Util.createTexture(is); 
					is.close();
					width = texture.getWidth();
					height = texture.getHeight();
					d.format = d.width = width;
					d.offset = d.height = height;
					d.buffer = texture.getData();
					new StringBuilder().append(d.format).append(",").append(d.offset).append(",").append(d.textureId).toString();
				} catch (IOException ex) {
				}
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(owner.resources, d.textureId, decodeOptions);
				width = bitmap.getWidth();
				height = bitmap.getHeight();
		
				// Divided by the global scale, then each side is clamped separately: 2048x1024 at
				// scale 2 with a 512 limit gives 512x512.
				int w = width / TextureCache.textureScaleOption.intValue;
				int h = height / TextureCache.textureScaleOption.intValue;
				if (w > maxTextureSize) {
					w = maxTextureSize;
				}
				if (h > maxTextureSize) {
					h = maxTextureSize;
				}
				if (w != width || h != height) {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
					bitmap.recycle();
					bitmap = scaledBitmap;
				}
				d.bitmap = bitmap;
				
				new StringBuilder().append(w).append(",").append(h).append(",").append(d.textureId).toString();
			}
			try {
				// readyQueue holds two entries, so put blocks until the render thread drains it.
				owner.readyQueue.put(d);
				synchronized(readyLock) {
					readyLock.notifyAll();
				}
			} catch (InterruptedException ex) {
				
			}
			currentQueue.poll();				
		}
	}
}
