/*
 * Input state that GameThread writes and the game logic reads in drawFrame, plus a helper for
 * overlay buttons. updateButton hit-tests the press point of a pending tap against a centred
 * rectangle. enqueueSprite appends one overlay Particle to the frame list SceneBuilder handed over
 * in buildFrame. frameIndex, layer, color and rotation apply to the next enqueueSprite only and
 * are then reset.
 */
package ru.cylaren.GameEngine;

public final class TouchState {

	public float downX;
	public float downY;
	public float x;
	public float y;
	public boolean pressed;
	public boolean dragging;
	public boolean tapped;
	public boolean backPressed;
	/**
	 * Set by SceneBuilder just before drawFrame; enqueueSprite writes at drawList.itemCount and
	 * advances it.
	 */
	public Frame2 drawList;
	public Object[] drawables;
	final int maxSprites;
	final ViewState owner;
	int frameIndex;
	long lastTime;
	int layer;
	int color;
	float rotation;

	public TouchState(ViewState view) {
		this.owner = view;
		downX = 0.0f;
		downY = 0.0f;
		x = 0.0f;
		y = 0.0f;
		pressed = false;
		dragging = false;
		tapped = false;
		backPressed = false;
		frameIndex = 0;
		lastTime = 0;
		layer = owner.layer;
		rotation = 0;
		maxSprites = 48;
		color = -1;
	}
	
	public final void setLayer(int layer) {
		this.layer = layer;
	}

	public final boolean updateButton(
			float x,
			float y,
			float w, 
			float h,
			final Animation anim) {
		boolean result = false;
		// The test uses the press point, not the release point. The rectangle is centred on (x,
		// y): x 0.5 with w 0.2 spans 0.4 to 0.6.
		if (tapped) {
			boolean tResult =
					downX >= x - w / 2.0f
					&& downX <= x + w / 2.0f
					&& downY >= y - h / 2.0f
					&& downY <= y + h / 2.0f;
			result = tResult;
			if (result) {
				// Consuming the tap keeps a later button in the same frame from also firing.
				tapped = false;
				if (owner.sound != null) {
					// With a click sound set, frame 1 of the animation is drawn for this press.
					frameIndex = 1;
					owner.owner.soundManager.playSound(owner.sound);
				}
			}
			if (anim != null) {
				enqueueSprite(x, y, w, h, anim);
				
			}
		} else {
			if (anim != null) {
				enqueueSprite(x, y, w, h, anim);
				
			}
		}
		return result;
	}
	
	public final void enqueueSprite(
			final float x,
			final float y,
			final float w, 
			final float h,
			final Animation anim) {
		// place sprite item
		final Particle cmd =
				((Particle) drawables[drawList.itemCount++]);
		// Inputs are view fractions scaled by the viewport size from the last resize: x 0.5 with
		// viewX 800 gives 400.
		cmd.x = owner.viewX * x;
		cmd.y = owner.viewY * y;
		cmd.width = owner.viewX * w;
		cmd.height = owner.viewY * h;
		cmd.rotation = rotation;
		cmd.z = 0.0f;
		// frameIndex picks an entry of the animation, which then selects the registry frame.
		final int index = anim.frameIndices[frameIndex];
		final Frame frame = owner.owner.registry.frames[index];
		cmd.texture = frame.texture;
		cmd.alphaTexture = frame.alphaTexture;
		cmd.label = null;
		cmd.frame = index;
		cmd.overlay = true;
		cmd.layer = layer;
		cmd.color = color;
		// reset params
		frameIndex = 0;
		// Resetting to the view's default layer keeps one button's settings from leaking into the
		// next.
		layer = owner.layer;
		color = -1;
		rotation = 0;
	}
	
	public final void setFrameIndex(final int value) {
		frameIndex = value;
	}
	
	public final void setColor(final int color) {
		this.color = color;
	}
}
