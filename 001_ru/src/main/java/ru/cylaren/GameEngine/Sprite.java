/*
 * Sprite data SceneBuilder draws and ages each frame; progress -1 means it will be removed, and
 * the defaults give base size with opaque white tint.
 */
package ru.cylaren.GameEngine;

public final class Sprite {
	public float posX;
	public float posY;
	public float posZ;
	public Animation animation;
    float width;
	public float progress;
	public float speed;
	public int frameIndex;
	int layer;
	float rotation;
	float scale;
	float scaleSpeed;
	boolean overlay;
	int color;
	float aspect;
	
	public Sprite() {
		progress = -1;
		speed = 1f / 30f;
		aspect = 1f;
		scale = 1f;
		scaleSpeed = 1f;
		frameIndex = 0;
		overlay = false;
		rotation = 0;
		color = -1;
	}
}
