/*
 * Sound id and priority handed to SoundManager.playSound.
 */
package ru.cylaren.GameEngine;

public final class SoundItem {

	public int soundId;
	public int priority;
	final SoundManager manager;
	
	public SoundItem(SoundManager manager) {
		this.manager = manager;
	}
}
