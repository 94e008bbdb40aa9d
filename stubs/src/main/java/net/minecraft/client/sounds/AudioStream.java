// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** A source of PCM samples in the stream's format; an empty buffer means the end. */
public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    ByteBuffer read(int size) throws IOException;
}
