// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Sound output is the host's device and not rebuilt: the stand-in keeps what is playing. */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Stops every sound. */
    public void stop() {
        playing.clear();
    }

    /** Host side: what was started and not stopped. */
    public List<SoundInstance> playing() {
        return playing;
    }
}
