/*
 * Catches Gui.setOverlay before it runs. When the overlay being set is a LoadingOverlay and
 * CrlQuietReload has a pending request, which consumeRequest takes, it builds a
 * CrlQuietLoadingOverlay from the original overlay's reload, its finish callback and a captured
 * frame. It installs that overlay instead and cancels the vanilla call. If any of this throws, it
 * frees the frame or the partly built overlay, releases the capture and lets the vanilla overlay
 * go ahead.
 */
package com.solvara.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.solvara.client.CombinedResourceLoaderClient;
import com.solvara.client.CrlQuietLoadingOverlay;
import com.solvara.client.CrlQuietReload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class MinecraftOverlayMixin {
    @Inject(method = "setOverlay", at = @At("HEAD"), cancellable = true)
    private void combinedResourceLoader$quietReload(Overlay overlay, CallbackInfo callback) {
        // Any other overlay, or no pending request, takes the vanilla path untouched.
        if (!(overlay instanceof LoadingOverlay loadingOverlay) || !CrlQuietReload.consumeRequest()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        NativeImage frame = CrlQuietReload.takeCapturedFrame();
        CrlQuietLoadingOverlay quietOverlay = null;
        try {
            LoadingOverlayAccessor accessor = (LoadingOverlayAccessor) loadingOverlay;
            quietOverlay = new CrlQuietLoadingOverlay(minecraft, accessor.combinedResourceLoader$getReload(), accessor.combinedResourceLoader$getOnFinish(), frame);
            // The quiet overlay now owns the frame, so the local is cleared to keep the failure
            // path from closing it a second time.
            frame = null;
            minecraft.gui.setOverlay(quietOverlay);
            callback.cancel();
        } catch (RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not install the quiet loading overlay; falling back to the vanilla one", exception);
            // Once built, the overlay owns the frame and discards it; otherwise a still-open frame
            // is closed here, and because the call is not cancelled the vanilla overlay is set.
            if (quietOverlay != null) {
                quietOverlay.discard();
            } else if (frame != null && !frame.isClosed()) {
                frame.close();
            }
            CrlQuietReload.releaseCapture();
        }
    }
}
