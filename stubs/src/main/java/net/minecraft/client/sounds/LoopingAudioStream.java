// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/**
 * Plays its source over and over: the input is kept from its start, and at the end of the
 * stream the provider opens a new stream on it from the start again.
 */
public class LoopingAudioStream implements AudioStream {
    private final AudioStreamProvider provider;
    private final BufferedInputStream bufferedInputStream;
    private AudioStream stream;

    public LoopingAudioStream(AudioStreamProvider provider, InputStream input) throws IOException {
        this.provider = provider;
        this.bufferedInputStream = new BufferedInputStream(input);
        this.bufferedInputStream.mark(Integer.MAX_VALUE);
        this.stream = provider.create(new NoCloseBuffer(bufferedInputStream));
    }

    @Override
    public AudioFormat getFormat() {
        return stream.getFormat();
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        ByteBuffer buffer = stream.read(size);
        if (!buffer.hasRemaining()) {
            stream.close();
            bufferedInputStream.reset();
            stream = provider.create(new NoCloseBuffer(bufferedInputStream));
            buffer = stream.read(size);
        }
        return buffer;
    }

    @Override
    public void close() throws IOException {
        stream.close();
        bufferedInputStream.close();
    }

    @FunctionalInterface
    public interface AudioStreamProvider {
        AudioStream create(InputStream input) throws IOException;
    }

    /** Keeps the shared input open when one pass's stream is closed. */
    static class NoCloseBuffer extends FilterInputStream {
        NoCloseBuffer(InputStream input) {
            super(input);
        }

        @Override
        public void close() {
        }
    }
}
