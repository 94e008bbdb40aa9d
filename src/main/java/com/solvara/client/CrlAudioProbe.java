/*
 * Measures an audio stream's length in milliseconds without decoding the audio. Ogg data,
 * recognised by its first four bytes, is measured by OggVorbisInfo. Anything else goes to Java
 * Sound's file-format reader, which must report both a frame count and a positive sample rate.
 */
package com.solvara.client;

import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/** Reads the duration of an audio stream. */
public final class CrlAudioProbe {
    private static final byte[] OGG_CAPTURE = {'O', 'g', 'g', 'S'};

    private CrlAudioProbe() {
    }

    /** Returns {@code -1} when the format or stream cannot be measured. */
    public static long durationMillis(InputStream rawInput) {
        try {
            InputStream input = CrlPcmAudioStream.buffered(rawInput);
            input.mark(OGG_CAPTURE.length + 1);
            byte[] header = input.readNBytes(OGG_CAPTURE.length);
            // Rewound so the chosen reader sees the stream from its first byte.
            input.reset();
            if (Arrays.equals(header, OGG_CAPTURE)) {
                return OggVorbisInfo.read(input).durationMillis();
            }

            AudioFileFormat format = AudioSystem.getAudioFileFormat(input);
            long frames = format.getFrameLength();
            float sampleRate = format.getFormat().getSampleRate();
            if (frames == AudioSystem.NOT_SPECIFIED || sampleRate <= 0.0F) {
                return -1;
            }
            return Math.round(frames * 1000.0D / sampleRate);
        } catch (Exception ignored) {
            return -1;
        }
    }
}
