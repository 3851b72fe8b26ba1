/*
 * Reusable input message for GameThread; for RESIZE, rawX and rawY carry width and height.
 */
package ru.cylaren.GameEngine;

public final class InputEvent {
	public static final int RESIZE = 4;
	public static final int BACK_PRESSED = 5;
	public static final int UP = 2;
	public static final int DOWN = 0;
	public static final int MOVE = 1;
	public int type = -1;
	public float rawX;
	public float rawY;
}
