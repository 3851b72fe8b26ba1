/*
 * Holds a SpriteState reference, null at first, and a private ObjectList created with argument 4.
 */
package ru.cylaren.GameEngine;

public final class SpriteHolder {

	public SpriteState state;
	private ObjectList pool;
	
	public SpriteHolder() {
		state = null;
		pool = new ObjectList(4);
	}
}
