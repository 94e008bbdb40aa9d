/*
 * Plays PCM from a CrlAudioClip on one Java Sound line at a time, using a daemon thread for each
 * preview. play stops the current preview, opens a line in the clip's playbackFormat, applies the
 * volume to the bytes, and hands them to a Playback thread. That thread writes the bytes in
 * 4096-byte chunks, then drains and closes the line. Every public method is synchronized on the
 * class and works through the single active field, so pause, stop and playhead queries act on the
 * line that thread is writing to.
 */
package com.solvara.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/** Plays decoded {@link CrlAudioClip}s through the Java Sound system for editor previews. */
public final class CrlAudioPlayback {
    private static final int WRITE_CHUNK_BYTES = 4096;
    /**
     * The one running preview, or null; it is replaced by play and cleared by stop.
     */
    private static Playback active;

    private CrlAudioPlayback() {
    }

    /** Plays the requested frame range, stopping any previous preview first. */
    public static synchronized void play(CrlAudioClip clip, int startFrame, int endFrame, float volume) {
        stop();
        // An empty or reversed range still stops the previous preview but plays nothing.
        if (endFrame <= startFrame) {
            return;
        }
        try {
            AudioFormat format = clip.playbackFormat();
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            line.open(format);
            line.start();
            active = new Playback(line, scale(clip.toPcmBytes(startFrame, endFrame), volume), startFrame);
            active.start();
        } catch (Exception exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not open an audio line for preview", exception);
            active = null;
        }
    }

    public static synchronized void stop() {
        if (active != null) {
            active.cancel();
            active = null;
        }
    }

    public static synchronized boolean isPlaying() {
        // The thread ends after draining, so a finished preview reads as not playing even before
        // stop clears active.
        return active != null && active.isAlive();
    }

    /** Pauses or resumes the current preview without discarding its playhead. */
    public static synchronized void togglePause() {
        if (active == null || !active.isAlive()) {
            return;
        }
        active.setPaused(!active.paused);
    }

    public static synchronized boolean isPaused() {
        return active != null && active.isAlive() && active.paused;
    }

    public static synchronized int playheadFrame() {
        // -1 when nothing is playing; otherwise a clip frame, because the line's position counts
        // from the start of the played range.
        return active == null || !active.isAlive() ? -1 : active.playheadFrame();
    }

    private static byte[] scale(byte[] pcm, float volume) {
        // Volumes near or above 1 return the bytes untouched, so this never amplifies.
        if (volume >= 0.999F) {
            return pcm;
        }
        ByteBuffer buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 0; offset + 1 < pcm.length; offset += 2) {
            // Scales each little-endian short in place, treating a negative volume as 0; at 0.5,
            // 1000 becomes 500.
            buffer.putShort(offset, (short) Math.round(buffer.getShort(offset) * Math.max(0.0F, volume)));
        }
        return pcm;
    }

    private static final class Playback extends Thread {
        private final SourceDataLine line;
        private final byte[] pcm;
        private final int startFrame;
        /**
         * Set on the caller's thread and read by the writing loop in run, which is why it is
         * volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean paused;

        private Playback(SourceDataLine line, byte[] pcm, int startFrame) {
            super("CRL audio preview");
            this.line = line;
            this.pcm = pcm;
            this.startFrame = startFrame;
            this.setDaemon(true);
        }

        private int playheadFrame() {
            return this.startFrame + (int) this.line.getLongFramePosition();
        }

        private void setPaused(boolean value) {
            this.paused = value;
            if (value) {
                // Stopping the line halts output, so run's writes stall once the line's buffer is
                // full until start resumes it.
                this.line.stop();
            } else {
                this.line.start();
            }
        }

        private void cancel() {
            this.cancelled = true;
            this.line.stop();
            // flush discards buffered audio. With cancelled set, the write loop exits, and run
            // skips drain and closes the line.
            this.line.flush();
        }

        @Override
        public void run() {
            try {
                for (int offset = 0; offset < this.pcm.length && !this.cancelled; ) {
                    // write may accept fewer bytes than offered, so offset advances by the count
                    // it returns.
                    offset += this.line.write(this.pcm, offset, Math.min(WRITE_CHUNK_BYTES, this.pcm.length - offset));
                }
                if (!this.cancelled) {
                    this.line.drain();
                }
            } catch (Exception exception) {
                CombinedResourceLoaderClient.LOGGER.debug("Audio preview stopped early", exception);
            } finally {
                // Closed on every exit path, including cancel and write errors.
                this.line.close();
            }
        }
    }
}
