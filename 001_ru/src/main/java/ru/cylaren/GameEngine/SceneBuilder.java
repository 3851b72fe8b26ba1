/*
 * Fills one frame's draw list per game tick. beginFrame takes the FrameSwapper's current Frame2
 * and reserves item 0 for the camera. buildFrame writes the camera, adds one Particle per live
 * Sprite, lets the game logic append more through TouchState, sorts items by layer and hands the
 * list to the renderer's pending queue. Particles are preallocated frame items reused in place, so
 * beginFrame must succeed before each buildFrame.
 */
package ru.cylaren.GameEngine;

import android.graphics.Color;

import java.util.ArrayList;

public final class SceneBuilder {

	/**
	 * Copied into each frame by beginFrame, so a change takes effect on the next frame.
	 */
	public static Parameter screenCenterX = Parameter.getOrCreate("ScreenWCenter",
																	0.5f,
																	"[0,1] - focus screen point");
	public static Parameter screenCenterY = Parameter.getOrCreate("ScreenHCenter",
																	0.18f,
																	"[0,1] - focus screen point");
	/**
	 * Array copy of the current frame's items; each next write index is drawList.itemCount.
	 */
	Object[] drawables;
	/**
	 * Item i uses slot i - 1, so at most 512 items can follow the camera item in one frame.
	 */
	private SortSlot[] sortSlots;
	boolean overlay;
	public Frame2 drawList;
	/**
	 * Sprites with progress below zero are moved from activeSprites to finishedSprites during
	 * buildFrame.
	 */
	ArrayList<Sprite> activeSprites;
	ArrayList<Sprite> finishedSprites;
	int spriteCount;
    GameView view;
    public Camera2 camera;
    float rotation;
    float scale;
    int lastTexture;
	Particle currentCommand;
	float timeStep;
	public PhysControler physics;
	
    SceneBuilder(GameView view) {
    	physics = new PhysControler();
    	sortSlots = new SortSlot[512];
    	overlay = false;
    	activeSprites = new ArrayList();
    	finishedSprites = new ArrayList();
    	spriteCount = 0;
    	rotation = 0;
    	scale = 0;
    	lastTexture = -1;
    	timeStep = 1f / 30f;
        this.view = view;
        camera = new Camera2();

        for (int i = 0; i < sortSlots.length; i++) {
        	sortSlots[i] = new SortSlot(this);
        }
    }
    
	/**
	 * Returns false when frames has no current frame. Otherwise it resets the write index and
	 * reserves slot 0 for the camera.
	 */
	public final boolean beginFrame() {
		drawList = view.frames.current();
		boolean result = (drawList != null && drawList.items != null);
		if (result) {
			drawList.itemCount = 0;
			// A fresh copy is taken every frame, so writes go into the Particle objects the frame
			// itself holds.
			drawables = drawList.items.toArray();
	        drawList.screenCenterX = screenCenterX.value;
	        drawList.screenCenterY = screenCenterY.value;	
	        currentCommand = ((Particle) drawables[drawList.itemCount++]);
		}
        
    	return result;
    }
    
	public final int buildFrame() {
        // init by camera transform params
        currentCommand.x = camera.centerX;
        currentCommand.y = camera.centerY;
        currentCommand.z = camera.centerZ;
        currentCommand.rotation = camera.viewDepth;
        currentCommand.width = camera.viewWidth;
        currentCommand.height = camera.viewHeight;
        currentCommand.label = null;

		/**
         * Дорисовка спрайтов
         */
        int spCount = activeSprites.size();
        // Removal swaps the last sprite into place and steps i back so the moved sprite is checked
        // too: with [A, B, C] and A finished, the list becomes [C, B] and C is checked next. Order
        // is not kept.
        for (int i = 0; i < spCount; i++) {
        	Sprite sp = activeSprites.get(i);
        	// A new Sprite starts at -1, so it is dropped on its first frame unless progress was
        	// set to zero or more.
        	if (sp.progress < 0) {
        		int index = spCount - 1;
        		Sprite tail = activeSprites.get(index);
        		activeSprites.set(i, tail);
        		activeSprites.remove(spCount = index);
        		finishedSprites.add(sp);
        		--i;
        	} else {
        		final float posX = sp.posX;
            	final float posY = sp.posY;
            	final float posZ = sp.posZ;
                final float progress = sp.progress;
                // Fades from 255 to 0 over the life: progress 0.5 gives 127.
                int alpha = (int) (255.0f * (1.0f - progress));
                // scaleTime stops at 1, so the width never grows past scale times its base.
                float scaleTime = progress * sp.scaleSpeed;
                if (scaleTime > 1.0f) {
                	scaleTime = 1.0f;
                }
                // Width grows toward scale: with scale 2, progress 0.5 and scaleSpeed 1, the width
                // becomes 1.5 times its base.
                final float spriteWidth = sp.width * ((sp.scale - 1.0f) * scaleTime + 1.0f);
                overlay = sp.overlay;
                rotation = sp.rotation;
                // Each channel of colorMask is scaled by alpha / 255 below: opaque white (-1) at
                // alpha 127 gives 127 on all four channels.
                int colorMask = sp.color;
                final Animation anim = sp.animation;
                final int frameIndex = sp.frameIndex;
                final float height = sp.aspect * spriteWidth;
                final int layer = sp.layer;
                // apply color filter
                final int color = Color.argb(
                		alpha * Color.alpha(colorMask) / 255,
                		alpha * Color.red(colorMask) / 255,
                		alpha * Color.green(colorMask) / 255,
                		alpha * Color.blue(colorMask) / 255);
                final Particle cmd = ((Particle) drawables[drawList.itemCount++]);
                cmd.x = posX;
                cmd.y = posY;
                cmd.z = posZ;
                cmd.width = spriteWidth;
                cmd.height = height;
                cmd.rotation = rotation;
                // The animation maps the sprite's frameIndex to an index into the registry's
                // frames.
                final int index = anim.frameIndices[frameIndex];
                final Frame frame = view.registry.frames[index];
                cmd.texture = frame.texture;
                cmd.alphaTexture = frame.alphaTexture;
                cmd.label = null;
                cmd.frame = index;
                cmd.color = color;
                cmd.overlay = overlay;
                cmd.layer = layer;
                // Overlay sprites are in view fractions and are scaled to the camera size.
                if (overlay) {
                	// scale by the camera view size
                	cmd.x *= camera.viewWidth;
                	cmd.y *= camera.viewHeight;
                	cmd.width *= camera.viewWidth;
                	cmd.height *= camera.viewHeight;
                }
        		// overlay and rotation are reused fields, so they are cleared before the next
        		// sprite.
        		overlay = false;
        		rotation = 0;
        		// Each frame adds speed; once past 1 the sprite is set to -1 and removed next
        		// frame, so the default speed of 1/30 lasts about 30 frames.
        		sp.progress += sp.speed;
            	if (sp.progress > 1) {
            		sp.progress = -1;
            	}
        	}
		}
        // This lets TouchState.enqueueSprite append after the sprites written here, including
        // during drawFrame.
        view.viewState.touch.drawList = drawList;
        view.viewState.touch.drawables = drawables;
        
        // run logic frame
        int nextTime = view.logic.drawFrame(view.viewState);
        
        // clear discard flags
        view.viewState.touch.tapped = false;
        // tapped and backPressed last exactly one drawFrame call; updateButton may already have
        // cleared tapped.
        view.viewState.touch.backPressed = false;
        // move references
        for (int i = 1; i < drawList.itemCount; i++) {
        	// The key is the absolute layer, so layers -2 and 2 sort together; item 0, the camera,
        	// stays first.
        	Particle item = (Particle) drawables[i];
        	sortSlots[i - 1].key = Math.abs(item.layer);
        	sortSlots[i - 1].command = item;
        }
        // sort by key
        SortSlot[] slots = sortSlots;
        // Insertion sort with a strict comparison is stable, so equal keys keep their write order:
        // sprites before logic-added items.
        int listSize = drawList.itemCount - 1;
        // sort using insertion sort algorithm
        for (int i = 1; i < listSize; i++) {
        	if (slots[i].key < slots[i - 1].key) {
        		final SortSlot tmp = slots[i];
        		int j = i;
        		do {
        			slots[j] = slots[j - 1];
        		} while (--j > 0 && slots[j - 1].key > tmp.key);
        		slots[j] = tmp;
        	}
        }
        // restore references
        for (int i = 1; i < drawList.itemCount; i++) {
        	// Slot i - 1 goes back to item i, giving the sorted order behind the camera.
        	final SortSlot item = slots[i - 1];
            drawables[i] = item.command;
        }
		try {
			// put blocks while the pending queue is full. On an interrupt, this frame is not
			// queued, and the interrupt is kept for the thread's later waits.
			view.renderQueue.pendingQueue.put(drawList);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// GameThread uses this as the next throttle period in milliseconds.
		return nextTime;
	}

	/**
	 * Clears physics and drops every sprite from both lists.
	 */
	final public void clearSprites() {
		physics.clear();
    	activeSprites.clear();
    	finishedSprites.clear();
    }
}
