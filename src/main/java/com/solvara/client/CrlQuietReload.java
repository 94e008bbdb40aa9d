/*
 * Coordinates a quiet resource reload. arm starts an asynchronous screenshot and sets a request
 * flag, which the reload path reads once through consumeRequest. The finished image is handed over
 * through takeCapturedFrame. A generation counter guarded by CAPTURE_LOCK keeps only the newest
 * capture and closes images from stale or released ones. reload arms, starts reloadResourcePacks
 * and reports the elapsed time on completion. If the request was not consumed meanwhile, it drops
 * the flag and the capture.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class CrlQuietReload {
    /**
     * volatile because the whenComplete callback that clears it may run on another thread.
     */
    private static volatile boolean requested = false;

    private static final Object CAPTURE_LOCK = new Object();
    private static NativeImage capturedFrame;
    private static boolean capturePending;
    /**
     * Incremented by every capture start and every release, so only the callback of the latest
     * capture is accepted.
     */
    private static long captureGeneration;

    private CrlQuietReload() {
    }

    public static void reload() {
        Minecraft minecraft = Minecraft.getInstance();
        arm();
        long start = System.nanoTime();
        // Runs on success and on failure and reports whole milliseconds; for example,
        // 1_500_000_000 ns becomes 1500 ms.
        minecraft.reloadResourcePacks().whenComplete((result, error) -> {
            requested = false;
            CrlReloadProfiler.report((System.nanoTime() - start) / 1_000_000L);
        });
        // If nothing consumed the request while reloadResourcePacks ran, the flag is cleared and
        // the screenshot closed.
        disarmIfUnused();
    }

    public static void arm() {
        // An armed request keeps its existing capture instead of taking a new one.
        if (requested) {
            return;
        }
        captureFrame(Minecraft.getInstance());
        requested = true;
    }

    public static void disarmIfUnused() {
        if (requested) {
            requested = false;
            releaseCapture();
        }
    }

    /**
     * Returns true at most once per arm, because the flag is cleared here.
     */
    public static boolean consumeRequest() {
        if (!requested) {
            return false;
        }
        requested = false;
        return true;
    }

    /**
     * Hands ownership of the frame to the caller. Later calls return null until another capture
     * completes.
     */
    public static NativeImage takeCapturedFrame() {
        synchronized (CAPTURE_LOCK) {
            NativeImage frame = capturedFrame;
            capturedFrame = null;
            return frame;
        }
    }

    public static boolean capturePending() {
        synchronized (CAPTURE_LOCK) {
            return capturePending;
        }
    }

    private static void captureFrame(Minecraft minecraft) {
        NativeImage previousFrame;
        long generation;
        synchronized (CAPTURE_LOCK) {
            // A newer generation makes any still-running older capture stale.
            generation = ++captureGeneration;
            capturePending = true;
            previousFrame = capturedFrame;
            capturedFrame = null;
        }
        // The replaced frame is closed outside the lock.
        closeCapturedFrame(previousFrame);

        try {
            Screenshot.takeScreenshot(minecraft.gameRenderer.mainRenderTarget(),
                image -> completeCapture(generation, image));
        } catch (RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not capture the screen before reloading resources", exception);
            synchronized (CAPTURE_LOCK) {
                // Clears pending only if no newer capture or release has started since.
                if (generation == captureGeneration) {
                    capturePending = false;
                }
            }
        }
    }

    private static void completeCapture(long generation, NativeImage image) {
        NativeImage previousFrame = null;
        boolean accepted = false;
        synchronized (CAPTURE_LOCK) {
            // A stale callback has its image closed. For example, arm (generation 1) then
            // releaseCapture (generation 2): the generation-1 image is dropped when it arrives.
            if (generation == captureGeneration) {
                previousFrame = capturedFrame;
                capturedFrame = image;
                capturePending = false;
                accepted = true;
            }
        }
        closeCapturedFrame(previousFrame);
        if (!accepted) {
            closeCapturedFrame(image);
        }
    }

    public static void releaseCapture() {
        NativeImage frame;
        synchronized (CAPTURE_LOCK) {
            // Bumping the generation makes a still-running capture discard its image on arrival.
            ++captureGeneration;
            capturePending = false;
            frame = capturedFrame;
            capturedFrame = null;
        }
        closeCapturedFrame(frame);
    }

    private static void closeCapturedFrame(NativeImage frame) {
        if (frame != null && !frame.isClosed()) {
            frame.close();
        }
    }
}
