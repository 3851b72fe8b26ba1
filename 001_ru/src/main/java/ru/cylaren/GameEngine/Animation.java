package ru.cylaren.GameEngine;

/**  Animation parsed from a texture atlas xml  */
public final class Animation {
	/** Animation frame indices
	 */
	public int[] frameIndices;
}
