/*
 * Runs the engine loop on its own thread until pause sets the stop bit. Each pass first drains
 * GameView.eventQueue, folding touch, back and resize events into the shared TouchState and
 * camera. Each event then goes back to freeEventPool. If SceneBuilder.beginFrame finds a frame,
 * the pass builds it, throttles to the period the logic returned, swaps the frame buffers, asks
 * the GL view to render and calls onFrameBuilt.
 */
package ru.cylaren.GameEngine;

final class GameThread extends Thread {

    final GameView owner;
	/**
	 * Period of the last built frame in seconds, recomputed from cutoff each frame: 30 ms gives
	 * 0.03.
	 */
	float frameTime = 1f / 30f;
	/**
	 * Volatile because pause writes it from another thread while this loop polls it.
	 */
	volatile int flags = 0;
	
	public GameThread(final GameView view) {
		super();
		owner = view;
	}

	final int getFlags() {
		return flags;
	}

	final void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
    public final void run() {
        // cutoff is the current frame period in milliseconds; nextCutoff remembers the previous
        // value so a change can be spotted.
        int cutoff = 30;
        int nextCutoff = 30;

        // bit 2 of flags requests the thread to stop
        while ((flags & 2) == 0) {
            // process events
        	while(true) {
        		// The event is only peeked here and is removed below once its fields have been
        		// read.
        		final InputEvent event = owner.eventQueue.peek();
        		if (event == null) {
        			break;
        		}
        		if (event.type == InputEvent.MOVE) {
        			TouchState touch = owner.logic.view.viewState.touch;
        			final float x = owner.logic.toGameX(event.rawX);
        			final float y = owner.logic.toGameY(event.rawY);
        			touch.x = x;
        			touch.y = y;
        			touch.dragging = true;	
        		} else if (event.type == InputEvent.DOWN) {
        			// begin touch
        			TouchState touch = owner.logic.view.viewState.touch;
        			final float x = owner.logic.toGameX(event.rawX);
        			final float y = owner.logic.toGameY(event.rawY);
        			touch.downX = x;
        			touch.downY = y;
        			touch.pressed = true;
        		} else if (event.type == InputEvent.UP) {
        			// end touch
        			TouchState touch = owner.logic.view.viewState.touch;
        			// check tap
        			final float x = owner.logic.toGameX(event.rawX);
        			final float y = owner.logic.toGameY(event.rawY);
        			// A tap needs the release within 0.1 view fraction of the press on both axes:
        			// down at (0.50, 0.50) and up at (0.55, 0.58) is a tap, while up at (0.65,
        			// 0.50) is not.
        			final float startDX = x - touch.downX;
        			final float startDY = y - touch.downY;
        			if (Math.abs(startDX) < 0.1f && Math.abs(startDY) < 0.1f) {
        				touch.tapped = true;
        			}
        			touch.dragging = false;
        			touch.pressed = false;
        		} else if (event.type == InputEvent.BACK_PRESSED) {
        			TouchState touch = owner.logic.view.viewState.touch;
        			touch.backPressed = true;
        		} else if (event.type == InputEvent.RESIZE) {
        			// surface resize
                    owner.sceneBuilder.camera.setViewport(
                    		event.rawX,
                    		event.rawY);
                    // For RESIZE, rawX and rawY carry the new width and height in pixels (see
                    // postResize).
                    owner.surfaceWidth = (int) event.rawX;
                    owner.surfaceHeight = (int) event.rawY;
                    GameLogic logic = owner.logic;
        			// Copying the camera size lets TouchState.enqueueSprite scale overlay
        			// fractions to the new viewport.
        			logic.view.viewState.viewX = logic.view.sceneBuilder.camera.viewWidth;
        			logic.view.viewState.viewY = logic.view.sceneBuilder.camera.viewHeight;
                    
        		}
	        	// recycle event
        		owner.eventQueue.poll();
        		// Returning the event to the free pool lets the UI-side producers reuse it; the
        		// pool holds the only 64 events.
        		owner.freeEventPool.offer(event);
        	}
        	// game processing
            // This is false when frames has no current frame, and the loop then repeats without
            // throttling.
            if (owner.sceneBuilder.beginFrame()) {
                // Uses the period returned by the previous buildFrame, so it describes the frame
                // now being built.
                frameTime = (float) cutoff / 1000.0f;
                owner.commandPool.toArray();
                cutoff = owner.sceneBuilder.buildFrame();
                // When the logic changes its period, leftover lag measured against the old period
                // is dropped instead of being carried into the new one.
                if (nextCutoff != cutoff) {
                    owner.accumulatedTime = 0;
                    nextCutoff = cutoff;
                }
            	// Throttle before swapping, so a finished frame is shown no earlier than its
            	// period allows.
            	owner.throttle(cutoff);
            	owner.frames.swap();
                if (owner.glView != null) {
                	owner.glView.requestRender();
                }
                owner.logic.onFrameBuilt();
            }
    	}
    }
  


}
