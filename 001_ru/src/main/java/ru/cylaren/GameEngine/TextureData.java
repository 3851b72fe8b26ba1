package ru.cylaren.GameEngine;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * textureId and glTextureId start at -1. loaded is volatile, so a write is seen across threads.
 */
public final class TextureData {

	public Bitmap bitmap;
	public int width;
	public int height;
	public int textureId;
	public int glTextureId;
	public int format;
	public int offset;
	public volatile boolean loaded;
	boolean dirty;
	public ByteBuffer buffer;

	public TextureData() {
		textureId = -1;
		glTextureId = -1;
		format = 0;
		offset = 0;
		loaded = false;
		dirty = false;
	}
	
}
