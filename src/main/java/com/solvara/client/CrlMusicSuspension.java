package com.solvara.client;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.Music;

/**
 * Keeps the game's music stopped while suspended, and lets it pick a new track once
 * resumed.
 */
public final class CrlMusicSuspension {

	/**
	 * Not volatile; set and read without synchronisation.
	 */
	private static boolean suspended;

	private CrlMusicSuspension() {
	}

	public static boolean isSuspended() {
		return suspended;
	}

	public static void suspend() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return;
		}
		// The flag is raised before stopping so tick keeps the music stopped from then on.
		suspended = true;
		minecraft.getMusicManager().stopPlaying();
	}

	/**
	 * Keeps the music out while the flag is raised, stopping it again every tick in case
	 * the music manager has started a new track.
	 */
	public static void tick() {
		if (!suspended) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return;
		}
		// Stopping again each tick undoes any track the music manager starts on its own.
		minecraft.getMusicManager().stopPlaying();
	}

	/**
	 * Lets vanilla choose the next situational track instead of remembering the one that
	 * was playing before.
	 */
	public static void resume() {
		if (!suspended) {
			return;
		}
		// The flag is cleared even when there is no game instance, so a later suspend starts
		// afresh.
		suspended = false;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return;
		}
		Music music = minecraft.getSituationalMusic();
		if (music != null) {
			minecraft.getMusicManager().startPlaying(music);
		}
	}
}
