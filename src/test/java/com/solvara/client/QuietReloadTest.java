/*
 * Checks that a reload armed as quiet swaps the vanilla loading overlay for the quiet overlay, and
 * that the overlay is gone once the reload completes. The steps of the quiet reload are run by
 * hand so that the overlay mixin's handler can be called directly on the overlay the reload has
 * just installed.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.Mixins;
import com.solvara.client.mixin.MinecraftOverlayMixin;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.screens.LoadingOverlay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class QuietReloadTest {
    @TempDir
    Path gameDir;

    @Test
    void quietReloadShowsTheQuietOverlayUntilTheReloadIsDone() throws Exception {
        try (GameHost host = new GameHost(gameDir)) {
            // CrlQuietReload.reload() in its steps, with the handler that Fabric Loader injects at
            // the head of Gui.setOverlay called on the vanilla overlay the reload puts up.
            CrlQuietReload.arm();
            CompletableFuture<Void> done = host.minecraft.reloadResourcePacks();
            LoadingOverlay vanilla = assertInstanceOf(LoadingOverlay.class, host.minecraft.gui.overlay());
            // The true argument makes the callback cancellable, and isCancelled afterwards shows
            // that the handler blocked the vanilla overlay.
            CallbackInfo callback = new CallbackInfo("setOverlay", true);
            Mixins.call(new MinecraftOverlayMixin(), "combinedResourceLoader$quietReload", vanilla, callback);
            assertTrue(callback.isCancelled());
            assertInstanceOf(CrlQuietLoadingOverlay.class, host.minecraft.gui.overlay());

            // A single tick finishes this reload in the test host, which both completes the future
            // and removes the quiet overlay.
            host.tick();
            assertTrue(done.isDone());
            assertNull(host.minecraft.gui.overlay());
        }
    }
}
