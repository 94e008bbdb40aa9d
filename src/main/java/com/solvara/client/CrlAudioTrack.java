/*
 * Holds one clip with its mixer settings and a non-destructive trim window, leaving the clip's
 * samples untouched. Setters clamp their input: volume to 0..4, speed to 0.25..4, and offset and
 * fades to at least 0. The trim is stored as a start frame and an end frame, where -1 means the
 * clip's end. The trim getters re-clamp both values against the current clip on each call, so
 * swapping in a shorter clip cannot push them out of range.
 */
package com.solvara.client;

/** One independently-editable item on the audio timeline plus its mixer state. */
public final class CrlAudioTrack {
    public static final float MIN_VOLUME = 0.0F;
    public static final float MAX_VOLUME = 4.0F;
    public static final float MIN_SPEED = 0.25F;
    public static final float MAX_SPEED = 4.0F;
    private String name;
    private CrlAudioClip clip;
    private float volume = 1.0F;
    private float speed = 1.0F;
    private float offsetSeconds = 0.0F;
    private float fadeInSeconds = 0.0F;
    private float fadeOutSeconds = 0.0F;
    private boolean muted;
    private int trimStartFrames = 0;
    /**
     * -1 means the trim runs to the clip's last frame, whatever its length.
     */
    private int trimEndFrames = -1;

    public CrlAudioTrack(String name, CrlAudioClip clip) {
        this.name = name;
        this.clip = clip;
    }

    public String name() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CrlAudioClip clip() {
        return this.clip;
    }

    public void setClip(CrlAudioClip clip) {
        this.clip = clip;
    }

    public float volume() {
        return this.volume;
    }

    public void setVolume(float volume) {
        this.volume = clamp(volume, MIN_VOLUME, MAX_VOLUME);
    }

    public float speed() {
        return this.speed;
    }

    public void setSpeed(float speed) {
        this.speed = clamp(speed, MIN_SPEED, MAX_SPEED);
    }

    public float offsetSeconds() {
        return this.offsetSeconds;
    }

    public void setOffsetSeconds(float offsetSeconds) {
        this.offsetSeconds = Math.max(0.0F, offsetSeconds);
    }

    public float fadeInSeconds() {
        return this.fadeInSeconds;
    }

    public void setFadeInSeconds(float seconds) {
        this.fadeInSeconds = Math.max(0.0F, seconds);
    }

    public float fadeOutSeconds() {
        return this.fadeOutSeconds;
    }

    public void setFadeOutSeconds(float seconds) {
        this.fadeOutSeconds = Math.max(0.0F, seconds);
    }

    public boolean muted() {
        return this.muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public int trimStartFrames() {
        // With no clip, every trim value reads as 0.
        return this.clip == null ? 0 : clamp(this.trimStartFrames, 0, this.clip.frameCount());
    }

    public int trimEndFrames() {
        if (this.clip == null) {
            return 0;
        }
        int end = this.trimEndFrames < 0 ? this.clip.frameCount() : this.trimEndFrames;
        return clamp(end, this.trimStartFrames(), this.clip.frameCount());
    }

    public void setTrim(int startFrame, int endFrame) {
        if (this.clip == null) {
            return;
        }
        int frames = this.clip.frameCount();
        int start = clamp(startFrame, 0, frames);
        int end = clamp(endFrame, start, frames);
        this.trimStartFrames = start;
        // An end at or past the clip's end is stored as -1. Otherwise at least one frame is kept:
        // with 100 frames, setTrim(40, 40) stores an end of 41.
        this.trimEndFrames = end >= frames ? -1 : Math.max(end, Math.min(frames, start + 1));
    }

    public int trimmedFrameCount() {
        return Math.max(0, this.trimEndFrames() - this.trimStartFrames());
    }

    public boolean isTrimmed() {
        return this.clip != null && (this.trimStartFrames() > 0 || this.trimEndFrames() < this.clip.frameCount());
    }

    public long timelineDurationMillis() {
        if (this.clip == null) {
            return 0L;
        }
        // Trimmed frames divided by the sample rate, stretched by 1/speed, plus the start offset;
        // for example, 48000 frames at 48000 Hz with speed 2 and offset 1.5 s give 2000 ms.
        double played = this.trimmedFrameCount() * 1000.0D / Math.max(1, this.clip.sampleRate()) / Math.max(0.0001F, this.speed);
        return Math.round(this.offsetSeconds * 1000.0D + played);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
