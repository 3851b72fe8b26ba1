/*
 * Keeps a pool of two frames whose primitive lists are filled with reusable Primitive objects in
 * onResume, so onResume must run before startPrimitivies. startPrimitivies hands out the frame at
 * the current pool index, and stopPrimitivies moves that index to the other frame.
 */
package ru.cylaren.GameEngine;

final public class DisplayList {
	public static class Primitive {
		public float x, y, z, w, h;
		public TextureData tex, tex2;
		public float angle;
		public int frame = 0;
		public int renderLayer;
		public boolean isOverlay = false;
		public int color = 0xFFFFFFFF;
		public String text = null;
	}

	public Frame startPrimitivies() {
		Frame frame = mFramesPool[mCurPoolFrame];

		return frame;
	}

	public void stopPrimitivies() {

		// Alternates the index between 0 and 1: from 1, the increment gives 2, and 2 % 2 gives 0.
		mCurPoolFrame = ++mCurPoolFrame % mMaxFrames;

	}

	public static class Frame {
		Frame() {
			mList = new ObjectList(512);
		}

		// Creates a frame without a primitive list.
		Frame(int nullobj) {
		}

		public ObjectList mList;

		public int mNumPrimitives = 0;

		float screenWCenter = 0.5f;
		float screenHCenter = 0.5f;

		public int numLoadedTextures = 0;

	}

	public Frame getFrame() {
		return null;
	}

	private Frame mFramesPool[];

	final static private int mMaxFrames = 2;

	public void onResume() {
		mFramesPool = new Frame[mMaxFrames];
		for (int i = 0; i < mMaxFrames; i++) {
			Frame f = new Frame();
			int num = f.mList.capacity();
			// Adds one Primitive for each slot of the list's capacity.
			for (int kk = 0; kk < num; kk++) {
				f.mList.add(new Primitive());
			}
			mFramesPool[i] = f;
		}

	};

	private int mCurPoolFrame = 0;

}
