/*
 * Wraps a javax.sound.sampled AudioInputStream as Minecraft's FiniteAudioStream and converts any
 * source the JDK can decode into 16-bit little-endian signed PCM. openIfSupported returns null for
 * unreadable input, while open turns that null into an IOException. isSupported probes the format
 * on a mark-capable stream and rewinds it, and buffered can supply such a stream. read and readAll
 * return off-heap buffers from MemoryUtil.memAlloc, which the receiver must free. readAllOnHeap
 * returns a size-capped byte array instead.
 */
package com.solvara.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.client.sounds.FiniteAudioStream;

import org.lwjgl.system.MemoryUtil;

public final class CrlPcmAudioStream implements FiniteAudioStream {
    /**
     * The sample size of the output, so every output frame is channels × 2 bytes.
     */
    private static final int BITS_PER_SAMPLE = 16;
    private static final int COPY_BUFFER_BYTES = 8192;

    private final AudioInputStream stream;
    private final AudioFormat format;

    private CrlPcmAudioStream(AudioInputStream stream) {
        this.stream = stream;
        this.format = stream.getFormat();
    }

    /**
     * Any of the three listed exceptions yields null rather than propagating.
     */
    public static CrlPcmAudioStream openIfSupported(InputStream input) {
        try {
            AudioInputStream source = AudioSystem.getAudioInputStream(input);
            return new CrlPcmAudioStream(toPlayableFormat(source));
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException exception) {
            return null;
        }
    }

    public static CrlPcmAudioStream open(InputStream input) throws IOException {
        CrlPcmAudioStream stream = openIfSupported(input);
        if (stream == null) {
            throw new IOException("Unsupported audio format.");
        }
        return stream;
    }

    /**
     * Marks up to Integer.MAX_VALUE >> 16 = 32767 bytes and resets afterwards, so the caller can
     * still read from the start. On a stream without mark support, reset throws IOException and
     * the result is false.
     */
    public static boolean isSupported(InputStream markSupportedInput) {
        try {
            markSupportedInput.mark(Integer.MAX_VALUE >> 16);
            try {
                AudioSystem.getAudioFileFormat(markSupportedInput);
                return true;
            } finally {
                markSupportedInput.reset();
            }
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException exception) {
            return false;
        }
    }

    // Converts anything that is not already 16-bit little-endian signed PCM.
    private static AudioInputStream toPlayableFormat(AudioInputStream source) {
        AudioFormat sourceFormat = source.getFormat();
        if (sourceFormat.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
                && sourceFormat.getSampleSizeInBits() == BITS_PER_SAMPLE
                && !sourceFormat.isBigEndian()) {
            return source;
        }

        // Keeps the sample rate and channel count and uses the sample rate as the frame rate. For
        // example, 8-bit stereo at 44100 Hz becomes 16-bit stereo at 44100 Hz with 4-byte frames.
        AudioFormat target = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            sourceFormat.getSampleRate(),
            BITS_PER_SAMPLE,
            sourceFormat.getChannels(),
            sourceFormat.getChannels() * (BITS_PER_SAMPLE / 8),
            sourceFormat.getSampleRate(),
            false
        );
        return AudioSystem.getAudioInputStream(target, source);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int requestedBytes) throws IOException {
        // Read whole frames only, at least one.
        int frameSize = Math.max(1, format.getFrameSize());
        // For example, with a frame size of 4, a request for 10 becomes 8, and a request for 3
        // rounds to 0 and is raised to 4. An unspecified frame size (-1) is clamped to 1.
        int limit = Math.max(frameSize, requestedBytes - requestedBytes % frameSize);
        // Chunk and initial capacity are capped at 8192 bytes, so a larger limit is filled over
        // several loop passes.
        byte[] chunk = new byte[Math.min(limit, COPY_BUFFER_BYTES)];
        ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(limit, COPY_BUFFER_BYTES));

        while (collected.size() < limit) {
            int wanted = Math.min(chunk.length, limit - collected.size());
            int read = stream.read(chunk, 0, wanted);
            // End of stream stops the loop early, so the buffer can be shorter than limit or
            // empty.
            if (read <= 0) {
                break;
            }
            collected.write(chunk, 0, read);
        }

        return toNativeBuffer(collected.toByteArray());
    }

    @Override
    public ByteBuffer readAll() throws IOException {
        return toNativeBuffer(stream.readAllBytes());
    }

    public byte[] readAllOnHeap(int limitBytes) throws IOException {
        // Reading one byte past the limit tells an exact fit from an overlong clip. With a limit
        // of 100, getting 101 bytes throws. limitBytes must stay below Integer.MAX_VALUE, or the +
        // 1 overflows.
        byte[] data = stream.readNBytes(limitBytes + 1);
        if (data.length > limitBytes) {
            throw new IOException("That clip is too long to edit.");
        }
        return data;
    }

    private static ByteBuffer toNativeBuffer(byte[] data) {
        ByteBuffer buffer = MemoryUtil.memAlloc(data.length);
        buffer.put(data);
        // flip sets position 0 and limit to data.length so the consumer reads exactly the copied
        // bytes.
        buffer.flip();
        return buffer;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    public static InputStream buffered(InputStream input) {
        // Returns the same stream when it already supports mark.
        return input.markSupported() ? input : new BufferedInputStream(input);
    }
}
