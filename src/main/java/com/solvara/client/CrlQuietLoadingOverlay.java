/*
 * Shows a pausing full-screen overlay during a resource reload: the captured screenshot under a
 * dim layer, or a dark backdrop, plus a thin progress bar along the bottom. Each
 * extractRenderState call tries to pick up a screenshot that arrived late from CrlQuietReload and
 * eases the bar toward the reload's real progress. Once the reload is done, it reports success or
 * the thrown failure to onFinish exactly once, frees the frame texture and the pending capture,
 * and removes itself. The overlay owns any frame image it adopts.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadInstance;

public final class CrlQuietLoadingOverlay extends Overlay {
    /**
     * The texture id under which the screenshot is registered and by which blit draws it.
     */
    private static final Identifier FRAME_TEXTURE = Identifier.parse("combinedresourceloader:quiet_reload_frame");

    private static final int BACKDROP = 0xFF101010;
    /**
     * An alpha of 0x66 (102 of 255, about 40%) of black over the screenshot.
     */
    private static final int DIM = 0x66000000;
    private static final int BAR_TRACK = 0xFF2A2A2A;
    private static final int BAR_FILL = 0xFF5DA8FF;
    private static final int BAR_HEIGHT = 3;

    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;

    private DynamicTexture frameTexture;
    /**
     * shownProgress is the smoothed bar fraction between 0 and 1, and finished ensures the
     * completion block runs once.
     */
    private float shownProgress;
    private boolean finished;

    public CrlQuietLoadingOverlay(Minecraft minecraft, ReloadInstance reload,
                                  Consumer<Optional<Throwable>> onFinish, NativeImage capturedFrame) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
        adoptFrame(capturedFrame);
    }

    // Takes ownership of the image: it either backs the frame texture or is closed.
    private void adoptFrame(NativeImage image) {
        // An image that arrives when a texture already exists is closed, so it does not leak.
        if (image == null || frameTexture != null) {
            if (image != null) image.close();
            return;
        }
        try {
            frameTexture = new DynamicTexture(() -> "crl-quiet-reload", image);
            minecraft.getTextureManager().register(FRAME_TEXTURE, frameTexture);
        } catch (RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not show the captured frame during reload", exception);
            // If the texture was created but registration failed, closeFrame releases it. The
            // image is then closed only if it is not already closed.
            closeFrame();
            if (!image.isClosed()) image.close();
        }
    }

    @Override
    public boolean isPausing() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();

        // The screenshot may arrive after the overlay was created.
        if (frameTexture == null) {
            adoptFrame(CrlQuietReload.takeCapturedFrame());
        }

        if (frameTexture != null) {
            // Stretches the whole screenshot (UV 0 to 1) over the full GUI-scaled area.
            graphics.blit(FRAME_TEXTURE, 0, 0, width, height, 0.0F, 1.0F, 0.0F, 1.0F);
            graphics.fill(0, 0, width, height, DIM);
        } else {
            graphics.fill(0, 0, width, height, BACKDROP);
        }

        float target = Math.max(0.0F, Math.min(1.0F, reload.getActualProgress()));
        // Moves a quarter of the remaining gap each call: from 0 toward 1 it shows 0.25, 0.4375,
        // then about 0.578.
        shownProgress += (target - shownProgress) * 0.25F;
        int barTop = height - BAR_HEIGHT;
        graphics.fill(0, barTop, width, height, BAR_TRACK);
        // For example, a width of 400 at 0.5 progress fills 200 columns.
        graphics.fill(0, barTop, Math.round(width * shownProgress), height, BAR_FILL);

        if (reload.isDone() && !finished) {
            finished = true;
            try {
                // Throws the reload's failure, if it had one, so it reaches onFinish as a
                // Throwable.
                reload.checkExceptions();
                onFinish.accept(Optional.empty());
            } catch (Throwable throwable) {
                onFinish.accept(Optional.of(throwable));
            }
            // Cleanup runs after the callback, and setOverlay(null) removes this overlay from the
            // screen.
            closeFrame();
            CrlQuietReload.releaseCapture();
            minecraft.gui.setOverlay(null);
        }
    }

    private void closeFrame() {
        if (frameTexture != null) {
            minecraft.getTextureManager().release(FRAME_TEXTURE);
            frameTexture.close();
            frameTexture = null;
        }
    }

    /**
     * Frees only the frame texture and leaves the pending capture alone.
     */
    public void discard() {
        closeFrame();
    }
}
