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
	int blendMode;
	float rotation;
	float pulse;
	float alphaScale;
	boolean additive;
	int color;
	float aspect;
	
	/**
	 * A progress of -1 keeps the sprite inactive, so SceneBuilder removes it. A color of -1 leaves
	 * colours unchanged.
	 */
	public Sprite() {
		progress = -1;
		speed = 1f / 30f;
		aspect = 1f;
		pulse = 1f;
		alphaScale = 1f;
		frameIndex = 0;
		additive = false;
		rotation = 0;
		color = -1;
	}
}
