/*
 * Holds decoded audio as interleaved float samples near the range -1 to 1, one sample per channel
 * in each frame, and offers edits that return a new clip, or this same clip for some no-op or
 * rejected inputs. Decoding peeks at the first four bytes. An Ogg page marker sends the stream
 * through the JOrbis decoder, which pushes floats into a growing SampleBuffer. Other formats open
 * through CrlPcmAudioStream and are read as little-endian 16-bit bytes. Range edits pass their
 * bounds through clampFrame, so out-of-range or reversed bounds shrink to a partial or empty range
 * rather than throw. Output goes back to 16-bit PCM for playback or to a WAV file with a 44-byte
 * header.
 */
package com.solvara.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.JOrbisAudioStream;

/** Interleaved PCM samples with edit helpers that return new clips. */
public final class CrlAudioClip {
    /**
     * Upper limit on frames: decoding past it throws IOException, while speed and resampleTo cut
     * their output to it.
     */
    private static final int MAX_FRAMES = 17_280_000;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8;
    private static final int WAV_HEADER_BYTES = 44;
    /**
     * Dividing a short by this maps 32767 to 1.0 and -32768 to just below -1; writing back clamps
     * to -1..1 first, so the product stays within short range.
     */
    private static final float PCM_16_SCALE = Short.MAX_VALUE;
    /**
     * Four-byte marker that starts every Ogg page; the first bytes of a stream are compared to it.
     */
    private static final byte[] OGG_CAPTURE = {'O', 'g', 'g', 'S'};
    private final int sampleRate;
    private final int channels;
    /**
     * Interleaved: frame f, channel c sits at index f * channels + c, and the constructor keeps
     * the length a multiple of channels.
     */
    private final float[] samples;

    public CrlAudioClip(int sampleRate, int channels, float[] samples) {
        if (sampleRate < 1) {
            throw new IllegalArgumentException("Sample rate must be positive.");
        }
        if (channels < 1) {
            throw new IllegalArgumentException("Channel count must be positive.");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Drops a trailing partial frame so frameCount and per-frame indexing stay exact; for
        // example, 7 samples with 2 channels keep 6. A whole-frame array is stored as passed,
        // without a copy.
        int usable = samples.length - samples.length % channels;
        this.samples = usable == samples.length ? samples : Arrays.copyOf(samples, usable);
    }

    public int sampleRate() {
        return this.sampleRate;
    }

    public int channels() {
        return this.channels;
    }

    public int frameCount() {
        return this.samples.length / this.channels;
    }

    public long durationMillis() {
        // Rounded to the nearest millisecond; for example, 22050 frames at 44100 Hz give 500.
        return Math.round(this.frameCount() * 1000.0D / this.sampleRate);
    }

    public float sampleAt(int frame, int channel) {
        // Callers must keep frame below frameCount and channel below channels; the array's own
        // index check is the only guard.
        return this.samples[frame * this.channels + channel];
    }

    public static CrlAudioClip decode(byte[] data) throws IOException {
        try (InputStream input = new ByteArrayInputStream(data)) {
            return decode(input);
        }
    }

    /** OGG audio goes through Minecraft's JOrbis decoder; other formats through CrlPcmAudioStream. */
    public static CrlAudioClip decode(InputStream rawInput) throws IOException {
        // The peek below is rewound with reset, so whichever decoder is chosen still reads the
        // header bytes.
        InputStream input = CrlPcmAudioStream.buffered(rawInput);
        input.mark(OGG_CAPTURE.length + 1);
        // A stream shorter than four bytes yields a shorter array, which never equals the marker,
        // so it falls through to the PCM path.
        byte[] header = input.readNBytes(OGG_CAPTURE.length);
        input.reset();
        if (Arrays.equals(header, OGG_CAPTURE)) {
            return decodeVorbis(input);
        }

        CrlPcmAudioStream stream = CrlPcmAudioStream.openIfSupported(input);
        if (stream == null) {
            throw new IOException("That audio format cannot be opened for editing.");
        }
        try (stream) {
            AudioFormat format = stream.getFormat();
            // Byte cap equal to MAX_FRAMES frames of 16-bit samples at the stream's channel count,
            // counting at least one channel.
            int limit = MAX_FRAMES * Math.max(1, format.getChannels()) * BYTES_PER_SAMPLE;
            return fromPcm(format, stream.readAllOnHeap(limit));
        }
    }

    private static CrlAudioClip decodeVorbis(InputStream input) throws IOException {
        try (JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            SampleBuffer collected = new SampleBuffer();
            // readChunk hands each decoded float to collected.add, and the loop runs while it
            // returns true; checking after every chunk makes an overlong stream fail early instead
            // of after it is fully buffered.
            while (stream.readChunk(collected::add)) {
                collected.checkLimit(format.getChannels());
            }
            // Checked again for the final chunk, which the loop condition read without a check.
            collected.checkLimit(format.getChannels());
            return new CrlAudioClip((int) format.getSampleRate(), format.getChannels(), collected.toArray());
        }
    }

    private static CrlAudioClip fromPcm(AudioFormat format, byte[] data) throws IOException {
        int channels = format.getChannels();
        // Whole frames of two bytes per sample; a trailing partial frame in data is ignored.
        int frames = data.length / (channels * BYTES_PER_SAMPLE);
        if (frames > MAX_FRAMES) {
            throw new IOException("That clip is too long to edit.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        float[] samples = new float[frames * channels];
        for (int index = 0; index < samples.length; index++) {
            // Each little-endian short is divided by 32767, so 16384 becomes about 0.5.
            samples[index] = buffer.getShort() / PCM_16_SCALE;
        }
        return new CrlAudioClip((int) format.getSampleRate(), channels, samples);
    }

    public CrlAudioClip trim(int startFrame, int endFrame) {
        int start = this.clampFrame(startFrame);
        // An end before start collapses to an empty range instead of throwing; every range edit
        // below repeats this.
        int end = Math.max(start, this.clampFrame(endFrame));
        // Keeps only frames start up to end; for example, trim(10, 20) on a stereo clip copies
        // samples 20 through 39.
        float[] cut = Arrays.copyOfRange(this.samples, start * this.channels, end * this.channels);
        return new CrlAudioClip(this.sampleRate, this.channels, cut);
    }

    public CrlAudioClip delete(int startFrame, int endFrame) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        // The result drops the removed frames, and the two copies join the part before start to
        // the part from end onward.
        float[] kept = new float[this.samples.length - (end - start) * this.channels];
        System.arraycopy(this.samples, 0, kept, 0, start * this.channels);
        System.arraycopy(this.samples, end * this.channels, kept, start * this.channels, this.samples.length - end * this.channels);
        return new CrlAudioClip(this.sampleRate, this.channels, kept);
    }

    public CrlAudioClip gain(int startFrame, int endFrame, float factor) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        float[] adjusted = this.samples.clone();
        for (int index = start * this.channels; index < end * this.channels; index++) {
            // Clamped to -1..1, so a large factor clips the signal instead of leaving samples that
            // toPcmBytes would saturate.
            adjusted[index] = clampSample(adjusted[index] * factor);
        }
        return new CrlAudioClip(this.sampleRate, this.channels, adjusted);
    }

    public CrlAudioClip fade(int startFrame, int endFrame, boolean fadeIn) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        int span = end - start;
        if (span <= 0) {
            return this;
        }
        float[] faded = this.samples.clone();
        for (int frame = start; frame < end; frame++) {
            // Linear ramp from 0 toward, but never reaching, 1: with span 4 the fade-in envelopes
            // are 0, 0.25, 0.5 and 0.75, and fade-out gives 1, 0.75, 0.5 and 0.25.
            float progress = (float) (frame - start) / span;
            float envelope = fadeIn ? progress : 1.0F - progress;
            for (int channel = 0; channel < this.channels; channel++) {
                faded[frame * this.channels + channel] *= envelope;
            }
        }
        return new CrlAudioClip(this.sampleRate, this.channels, faded);
    }

    public CrlAudioClip reverse(int startFrame, int endFrame) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        float[] reversed = this.samples.clone();
        // Swaps whole frames from both ends inward and keeps the channel order inside each frame;
        // an odd middle frame stays put.
        for (int offset = 0; offset < (end - start) / 2; offset++) {
            int left = (start + offset) * this.channels;
            int right = (end - 1 - offset) * this.channels;
            for (int channel = 0; channel < this.channels; channel++) {
                float swap = reversed[left + channel];
                reversed[left + channel] = reversed[right + channel];
                reversed[right + channel] = swap;
            }
        }
        return new CrlAudioClip(this.sampleRate, this.channels, reversed);
    }

    public CrlAudioClip normalize(int startFrame, int endFrame, float target) {
        float peak = this.peak(startFrame, endFrame);
        // A near-silent range is returned unchanged rather than divided by a tiny peak, which
        // would produce a huge gain.
        if (peak <= 0.0001F) {
            return this;
        }
        // For target 0.9 and peak 0.3 the factor is 3, and gain's clamping keeps every result
        // within -1..1.
        return this.gain(startFrame, endFrame, target / peak);
    }

    public float peak(int startFrame, int endFrame) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        float peak = 0.0F;
        for (int index = start * this.channels; index < end * this.channels; index++) {
            // Largest absolute sample across all channels, or 0 for an empty range.
            peak = Math.max(peak, Math.abs(this.samples[index]));
        }
        return peak;
    }

    /** Resamples by the given factor: below 1 stretches, above 1 compresses. */
    public CrlAudioClip speed(float factor) {
        // Non-positive and near-1 factors return this clip. The sample rate is kept, so pitch
        // changes along with tempo.
        if (factor <= 0.0F || Math.abs(factor - 1.0F) < 0.0001F) {
            return this;
        }
        int frames = this.frameCount();
        // At least one frame is produced from a non-empty clip, and none from an empty one. For
        // example, 1000 frames at factor 2 give 500 and factor 0.5 gives 2000.
        int resampledFrames = Math.max(Math.min(1, frames), Math.round(frames / factor));
        if (resampledFrames > MAX_FRAMES) {
            // A longer result is cut to MAX_FRAMES, which drops the tail of the source.
            resampledFrames = MAX_FRAMES;
        }
        float[] resampled = new float[resampledFrames * this.channels];
        for (int frame = 0; frame < resampledFrames; frame++) {
            // Output frame k reads source position k * factor and interpolates linearly between
            // the two neighbouring frames; at factor 0.5, output frame 3 blends source frames 1
            // and 2 half and half.
            float sourceFrame = frame * factor;
            int lower = (int) sourceFrame;
            // Both neighbours are capped at the last frame, so the final outputs repeat it instead
            // of reading past the end.
            int upper = Math.min(lower + 1, frames - 1);
            float blend = sourceFrame - lower;
            for (int channel = 0; channel < this.channels; channel++) {
                float first = this.samples[Math.min(lower, frames - 1) * this.channels + channel];
                float second = this.samples[upper * this.channels + channel];
                resampled[frame * this.channels + channel] = first + (second - first) * blend;
            }
        }
        return new CrlAudioClip(this.sampleRate, this.channels, resampled);
    }

    public CrlAudioClip toMono() {
        if (this.channels == 1) {
            return this;
        }
        int frames = this.frameCount();
        float[] mixed = new float[frames];
        for (int frame = 0; frame < frames; frame++) {
            float total = 0.0F;
            for (int channel = 0; channel < this.channels; channel++) {
                total += this.samples[frame * this.channels + channel];
            }
            // Averages the channels; for example, 0.6 and 0.2 become 0.4.
            mixed[frame] = clampSample(total / this.channels);
        }
        return new CrlAudioClip(this.sampleRate, 1, mixed);
    }

    public CrlAudioClip insert(int atFrame, CrlAudioClip other) {
        if (other == null || other.frameCount() < 1) {
            return this;
        }
        // The inserted clip is first converted to this clip's sample rate, then to mono when this
        // clip is mono, and to two channels otherwise.
        CrlAudioClip source = other.resampleTo(this.sampleRate);
        source = this.channels == 1 ? source.toMono() : source.toStereo();
        // Converts the frame to a sample index. The result is the samples before it, then the
        // inserted samples, then the rest.
        int at = this.clampFrame(atFrame) * this.channels;
        float[] result = new float[this.samples.length + source.samples.length];
        System.arraycopy(this.samples, 0, result, 0, at);
        System.arraycopy(source.samples, 0, result, at, source.samples.length);
        System.arraycopy(this.samples, at, result, at + source.samples.length, this.samples.length - at);
        return new CrlAudioClip(this.sampleRate, this.channels, result);
    }

    public CrlAudioClip toStereo() {
        if (this.channels == 2) {
            return this;
        }
        int frames = this.frameCount();
        float[] widened = new float[frames * 2];
        for (int frame = 0; frame < frames; frame++) {
            float left = this.samples[frame * this.channels];
            // A mono clip is duplicated into both sides; with three or more channels only the
            // first two are kept.
            float right = this.channels == 1 ? left : this.samples[frame * this.channels + 1];
            widened[frame * 2] = left;
            widened[frame * 2 + 1] = right;
        }
        return new CrlAudioClip(this.sampleRate, 2, widened);
    }

    public CrlAudioClip resampleTo(int targetRate) {
        if (targetRate < 1) {
            throw new IllegalArgumentException("Sample rate must be positive.");
        }
        if (targetRate == this.sampleRate) {
            return this;
        }
        int frames = this.frameCount();
        // Rounded length clamped between 1 and MAX_FRAMES, or 0 for an empty clip. For example,
        // 44100 frames from 44100 to 48000 Hz give 48000.
        int resampledFrames = (int) Math.max(Math.min(1L, frames), Math.min(MAX_FRAMES, Math.round(frames * (double) targetRate / this.sampleRate)));
        float[] resampled = new float[resampledFrames * this.channels];
        // Source frames per output frame, taken from the rounded length so the last output frame
        // still falls inside the source; for example, 44100 to 48000 frames gives 0.91875.
        double ratio = frames / (double) resampledFrames;
        for (int frame = 0; frame < resampledFrames; frame++) {
            double sourceFrame = frame * ratio;
            int lower = (int) sourceFrame;
            int upper = Math.min(lower + 1, frames - 1);
            float blend = (float) (sourceFrame - lower);
            for (int channel = 0; channel < this.channels; channel++) {
                float first = this.samples[Math.min(lower, frames - 1) * this.channels + channel];
                float second = this.samples[upper * this.channels + channel];
                resampled[frame * this.channels + channel] = first + (second - first) * blend;
            }
        }
        return new CrlAudioClip(targetRate, this.channels, resampled);
    }

    void addScaledInto(float[] target, int frameOffset, float gain) {
        // Adds this clip, scaled by gain, into target starting frameOffset frames in. Target is
        // indexed with this clip's channel count, a negative offset starts at 0, samples past
        // target's end are skipped, and the sums are not clamped.
        int base = Math.max(0, frameOffset) * this.channels;
        int limit = Math.min(this.samples.length, target.length - base);
        for (int index = 0; index < limit; index++) {
            target[base + index] += this.samples[index] * gain;
        }
    }

    public float[] peaks(int startFrame, int endFrame, int buckets) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        // Always at least one bucket; an empty range leaves every bucket at 0.
        float[] result = new float[Math.max(1, buckets)];
        int span = end - start;
        if (span <= 0) {
            return result;
        }
        for (int bucket = 0; bucket < result.length; bucket++) {
            // Splits the range evenly using long arithmetic; 1000 frames in 4 buckets give 0-250,
            // 250-500, 500-750 and 750-1000. When there are more buckets than frames, each bucket
            // still covers at least one frame, so neighbouring buckets can share a peak.
            int from = start + (int) ((long) span * bucket / result.length);
            int to = start + (int) ((long) span * (bucket + 1) / result.length);
            result[bucket] = this.peak(from, Math.max(from + 1, to));
        }
        return result;
    }

    public AudioFormat playbackFormat() {
        // Matches the bytes from toPcmBytes: signed 16-bit little-endian, with a frame size of
        // channels * 2 bytes.
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, this.sampleRate, BITS_PER_SAMPLE, this.channels, this.channels * BYTES_PER_SAMPLE, this.sampleRate, false);
    }

    /** Returns little-endian signed 16-bit PCM bytes for playback. */
    public byte[] toPcmBytes(int startFrame, int endFrame) {
        int start = this.clampFrame(startFrame);
        int end = Math.max(start, this.clampFrame(endFrame));
        ByteBuffer buffer = ByteBuffer.allocate((end - start) * this.channels * BYTES_PER_SAMPLE).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = start * this.channels; index < end * this.channels; index++) {
            // Clamped before scaling, so 1.0 maps to 32767 and -1.0 to -32767.
            buffer.putShort((short) Math.round(clampSample(this.samples[index]) * PCM_16_SCALE));
        }
        return buffer.array();
    }

    public byte[] toWav() {
        byte[] pcm = this.toPcmBytes(0, this.frameCount());
        ByteBuffer buffer = ByteBuffer.allocate(WAV_HEADER_BYTES + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(ascii("RIFF"));
        // RIFF size is the whole file minus the 8 bytes of the RIFF id and this field, which is
        // the 36 remaining header bytes plus the data.
        buffer.putInt(36 + pcm.length);
        buffer.put(ascii("WAVE"));
        buffer.put(ascii("fmt "));
        buffer.putInt(16);
        // Format code 1 marks uncompressed PCM in the 16-byte fmt chunk.
        buffer.putShort((short) 1);
        buffer.putShort((short) this.channels);
        buffer.putInt(this.sampleRate);
        // Byte rate; for example, 44100 Hz stereo gives 176400 bytes per second.
        buffer.putInt(this.sampleRate * this.channels * BYTES_PER_SAMPLE);
        buffer.putShort((short) (this.channels * BYTES_PER_SAMPLE));
        buffer.putShort((short) BITS_PER_SAMPLE);
        buffer.put(ascii("data"));
        buffer.putInt(pcm.length);
        buffer.put(pcm);
        return buffer.array();
    }

    private int clampFrame(int frame) {
        // Limits a frame to 0..frameCount inclusive, so the result also works as an exclusive
        // range end.
        return Math.max(0, Math.min(this.frameCount(), frame));
    }

    private static float clampSample(float sample) {
        return Math.max(-1.0F, Math.min(1.0F, sample));
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static final class SampleBuffer {
        /**
         * Starts at 8192 floats and doubles its capacity whenever it fills.
         */
        private float[] data = new float[8192];
        private int size;

        private void add(float sample) {
            if (size == data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = sample;
        }

        private void checkLimit(int channels) throws IOException {
            // A non-positive channel count skips the check.
            if (channels > 0 && size / channels > MAX_FRAMES) {
                throw new IOException("That clip is too long to edit.");
            }
        }

        private float[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
