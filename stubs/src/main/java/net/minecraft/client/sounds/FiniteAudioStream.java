// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A stream with an end, which can be read whole into one buffer. */
public interface FiniteAudioStream extends AudioStream {
    ByteBuffer readAll() throws IOException;
}
