package com.solvara.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a timeline of {@link CrlAudioTrack}s into a single {@link CrlAudioClip}.
 *
 * <p>Each track is rendered once (trim, then speed, then resample to the common rate,
 * then fades) and then summed at its offset into one float buffer. The render format is
 * the highest input sample rate (floor 44100) and 2 channels when any track is stereo.
 */
public final class CrlTrackMixer {
    private static final int DEFAULT_RATE = 44100;

    private CrlTrackMixer() {
    }

    /**
     * Builds one track's contribution at the shared render format, with trim, speed and
     * fades applied.
     */
    private static CrlAudioClip render(CrlAudioTrack track, int targetRate, int targetChannels) {
        CrlAudioClip clip = track.clip();
        if (track.isTrimmed()) {
            clip = clip.trim(track.trimStartFrames(), track.trimEndFrames());
        }
        // Speeds within 0.0001 of 1 are treated as unchanged to skip a needless resample.
        if (Math.abs(track.speed() - 1.0f) > 0.0001f) {
            clip = clip.speed(track.speed());
        }
        clip = clip.resampleTo(targetRate);
        // Channel conversion happens after resampling so every rendered clip matches the shared
        // rate and channel count before fades.
        clip = targetChannels == 2 ? clip.toStereo() : clip.toMono();

        int frames = clip.frameCount();
        // Fade lengths are capped at the clip length; at 44100 Hz a 0.5 second fade is 22050
        // frames.
        int fadeIn = Math.min(frames, Math.round(track.fadeInSeconds() * targetRate));
        if (fadeIn > 0) {
            clip = clip.fade(0, fadeIn, true);
        }
        int fadeOut = Math.min(frames, Math.round(track.fadeOutSeconds() * targetRate));
        if (fadeOut > 0) {
            clip = clip.fade(frames - fadeOut, frames, false);
        }
        return clip;
    }

    /**
     * Mixes the audible tracks into one clip, or returns null when nothing is audible.
     * Muted, empty and zero-volume tracks are skipped.
     */
    public static CrlAudioClip mix(List<CrlAudioTrack> tracks) {
        List<CrlAudioTrack> audible = new ArrayList<>();
        for (CrlAudioTrack track : tracks) {
            if (track.muted() || track.clip() == null || track.trimmedFrameCount() <= 0
                    || !(track.volume() > 0.0f)) {
                continue;
            }
            audible.add(track);
        }
        if (audible.isEmpty()) {
            return null;
        }

        int targetRate = DEFAULT_RATE;
        int targetChannels = 1;
        for (CrlAudioTrack track : audible) {
            targetRate = Math.max(targetRate, track.clip().sampleRate());
            // Clips with more than two channels count as stereo.
            targetChannels = Math.max(targetChannels, Math.min(2, track.clip().channels()));
        }

        List<CrlAudioClip> rendered = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        long totalFrames = 0L;
        for (CrlAudioTrack track : audible) {
            CrlAudioClip clip = render(track, targetRate, targetChannels);
            int offsetFrames = Math.round(track.offsetSeconds() * targetRate);
            rendered.add(clip);
            offsets.add(offsetFrames);
            totalFrames = Math.max(totalFrames, (long) offsetFrames + clip.frameCount());
        }
        // Possible when negative offsets push every clip end to zero or earlier.
        if (totalFrames <= 0L) {
            return null;
        }

        // Caps the buffer so frames times channels cannot overflow int; longer timelines are
        // truncated.
        int frames = (int) Math.min(Integer.MAX_VALUE / targetChannels, totalFrames);
        float[] mix = new float[frames * targetChannels];
        for (int index = 0; index < rendered.size(); index++) {
            rendered.get(index).addScaledInto(mix, offsets.get(index), audible.get(index).volume());
        }
        // Hard clip to [-1, 1].
        for (int index = 0; index < mix.length; index++) {
            mix[index] = Math.max(-1.0f, Math.min(1.0f, mix[index]));
        }
        return new CrlAudioClip(targetRate, targetChannels, mix);
    }
}
