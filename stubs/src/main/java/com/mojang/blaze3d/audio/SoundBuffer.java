// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** A whole sound in memory. The sound device is the host's and not rebuilt: it keeps the samples. */
public class SoundBuffer {
    private final ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    /** Host side: the PCM samples. */
    public ByteBuffer data() {
        return data;
    }

    /** Host side: the samples' format. */
    public AudioFormat format() {
        return format;
    }
}
