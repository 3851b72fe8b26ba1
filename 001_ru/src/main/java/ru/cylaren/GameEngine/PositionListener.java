/*
 * Base listener whose onPositionChanged(x, y, z) does nothing unless overridden.
 */
package ru.cylaren.GameEngine;

public class PositionListener {
	public void onPositionChanged(float x, float y, float z) {
	}
}
