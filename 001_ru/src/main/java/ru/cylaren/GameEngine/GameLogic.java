/*
 * Base class for game rules: drawFrame returns the next frame period in milliseconds (30 by
 * default), and onFrameBuilt runs after each swapped frame; toGameX and toGameY turn raw screen
 * pixels into view fractions.
 */
package ru.cylaren.GameEngine;

public class GameLogic {
	
    GameView view;
	
	protected GameLogic(GameView gameView) {
		view = gameView;
	}

	/**
	 * Called on the game thread after each processed frame.
	 */
	public void onFrameBuilt() {
		
	}
	
	final float toGameX(float rawX) {
		return (rawX - view.viewLocation[0]) / view.surfaceWidth;
	}

	final float toGameY(float rawY) {
		// Y is flipped so 0 is the bottom edge: with height 800 and offset 0, raw 200 gives 1 -
		// 0.25 = 0.75.
		return 1.0f - (rawY - view.viewLocation[1]) / view.surfaceHeight;
	}

	public int drawFrame(ViewState state) {
		return 30;
	}
}
