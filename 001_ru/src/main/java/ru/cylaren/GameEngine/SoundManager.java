/*
 * Plays short sounds through a SoundPool of 4 streams on the music stream. playSound returns -1
 * until enable sets ready. The first call after a stop also starts that sound looping at volume 0
 * and stores its stream id, so stopSounds can end it. stopMusic stops and drops every MediaPlayer
 * held in players.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public final class SoundManager {

	private static final SoundComparator sortComparator = new SoundComparator();
	private boolean ready;
	private Context context;
	private SoundPool soundPool;
	private ObjectList activeSounds;
	private ObjectList players; 
	private SoundItem sharedSound;
	/**
	 * One id per slot, with -1 marking a free slot.
	 */
	private int[] streamIds;
	
	public SoundManager(Context context) {
		this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.activeSounds =	new ObjectList(sortComparator);
		this.players = new ObjectList(8);
		this.sharedSound = new SoundItem(this);
		this.streamIds = new int[4];
		for (int i = 0; i < streamIds.length; i++) {
			streamIds[i] = -1;
		}
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Current music volume as a fraction of its maximum: level 6 of 15 gives 0.4.
        volume /= (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public final synchronized int playSound(SoundItem sound) {
		int result = -1;
		if (ready) {
			if (!loopStarted) {
				// init looped sounds
				loopStarted = true;
				// Left and right volume 0, priority 1, loop -1 (forever) and rate 1, so the stream
				// loops silently until stopped.
				int loopStreamId = soundPool.play(sound.soundId, 0, 0, 1, -1, 1);
				// bint stream to stop it manually
				int slotCount = streamIds.length;
				// The id goes into the first free slot; if all four are taken it is not stored.
				for (int i = 0; i < slotCount; i++) {
					if (streamIds[i] < 0) {
						streamIds[i] = loopStreamId;
						break;
					}
				}
			}
			// Returns the SoundPool stream id of this one-shot play.
			result = soundPool.play(sound.soundId, 1, 1, 1, 0, 1);
		}
		return result;
	}
	
	/**
	 * Clearing loopStarted makes the next playSound start a new looping stream; each stored stream
	 * is stopped and a slot holding its id is reset to -1.
	 */
	public final void stopSounds() {
		// stop all sound streams
		loopStarted = false;
		for (int i = streamIds.length - 1; i >= 0; --i) {
			if (streamIds[i] >= 0) {
				final int streamId = streamIds[i];
				soundPool.stop(streamId);
				int slotCount = streamIds.length;
				for (int j = 0; j < slotCount; j++) {
					if (streamIds[j] == streamId) {
						streamIds[j] = -1;
						break;
					}
				}
			}
		}
	}
	
    private AudioManager audioManager = null;
	private float volume = 0;
	boolean loopStarted = false;
	
	public final void stopMusic() {
		// stop all music streams
    	for (int i = 0; i < players.size(); i++) {
    		MediaPlayer mp = (MediaPlayer) players.get(i);
    		mp.stop();
    	}
    	players.clear();
	}

    /**
     * Synchronized with playSound, so a call there sees ready once enable returns.
     */
    public final synchronized void enable() {
    	ready = true;
	}
}
