// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

/** Sound output is the host's device and not rebuilt: the stand-in keeps which music plays. */
public class MusicManager {
    private Music currentMusic;

    public void startPlaying(Music music) {
        this.currentMusic = music;
    }

    public void stopPlaying() {
        this.currentMusic = null;
    }

    /** Host side: the music playing, or null. */
    public Music currentMusic() {
        return currentMusic;
    }
}
