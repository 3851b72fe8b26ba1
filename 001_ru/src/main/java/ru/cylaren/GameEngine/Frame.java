package ru.cylaren.GameEngine;

/**
 * One atlas frame as AtlasParser reads it: x, y, width and height place it in the texture,
 * offsetX and offsetY shift it inside the untrimmed frame, sourceX and sourceY are the untrimmed
 * frame size (0 means the frame's own size), alphaTexture is the optional mask.
 */
public final class Frame {
	public float x;
	public float y;
	public float width;
	public float height;
	public float offsetX;
	public float offsetY;
	public float sourceX;
	public float sourceY;
	public TextureData texture;
	public TextureData alphaTexture;
}
