/*
 * State handed to drawFrame: touch input, a button click sound, a default layer and the camera
 * view size.
 */
package ru.cylaren.GameEngine;

public final class ViewState {
	GameView owner;
	public TouchState touch;
	public SoundItem sound;
	public int layer;
	float viewX;
	float viewY;
	
	ViewState(GameView view) {
		touch = new TouchState(this);
		this.owner = view;
	}
}
