/*
 * Animation state with animationIndex and soundId starting at -1 and counters and flags at zero or
 * false.
 */
package ru.cylaren.GameEngine;

public final class SpriteState {
	public float scale;
	public int animationIndex;
	public int count;
	int elapsed;
	boolean loop;
	public int soundId;
	boolean finished;

	public SpriteState() {
		scale = 0.0f;
		animationIndex = -1;
		loop = false;
		count = 0;
		finished = false;
		elapsed = 0;
		soundId = -1;
	}
}
