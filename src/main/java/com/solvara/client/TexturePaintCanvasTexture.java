/*
 * Keeps one dynamic texture, registered under a per-instance id, in step with a region of an
 * editable BufferedImage. update clamps the requested rectangle to the image and copies those
 * pixels into a NativeImage, optionally flattened over a checkerboard. It then registers a new
 * DynamicTexture when the size changed, or replaces and re-uploads the pixels of the existing one.
 * covers reports whether the last upload used exactly a given clamped rectangle, and close
 * releases the id, after which update does nothing.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Owns a dynamically uploaded texture for an interactively editable paint canvas. */
final class TexturePaintCanvasTexture implements AutoCloseable {
    /**
     * Shared counter that gives each canvas a distinct texture path.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final Minecraft minecraft;
    private final Identifier textureId;
    private final boolean checkerboard;
    private DynamicTexture texture;
    /**
     * These stay -1 until the first update, so covers is false for any real rectangle before then;
     * afterwards they hold the clamped inclusive bounds.
     */
    private int minimumX = -1;
    private int minimumY = -1;
    private int maximumX = -1;
    private int maximumY = -1;
    private boolean closed;

    TexturePaintCanvasTexture(Minecraft minecraft) { this(minecraft, true); }

    TexturePaintCanvasTexture(Minecraft minecraft, boolean checkerboard) {
        this.minecraft = minecraft;
        this.checkerboard = checkerboard;
        this.textureId = Identifier.fromNamespaceAndPath(
                "combinedresourceloader", "paint_canvas/" + NEXT_ID.incrementAndGet());
    }

    Identifier textureId() { return textureId; }

    boolean covers(int minimumX, int minimumY, int maximumX, int maximumY) {
        return this.minimumX == minimumX
                && this.minimumY == minimumY
                && this.maximumX == maximumX
                && this.maximumY == maximumY;
    }

    void update(BufferedImage image, int minimumX, int minimumY, int maximumX, int maximumY) {
        if (closed || image == null) {
            return;
        }
        // Bounds are inclusive and clamped into the image, and each end is kept at or after its
        // start, so the region is at least one pixel wide and tall. Example: a 16×16 image with
        // min (-3, 2) and max (40, 5) gives start (0, 2), end (15, 5) and a 16×4 upload.
        final int startX = Math.max(0, Math.min(image.getWidth() - 1, minimumX));
        final int startY = Math.max(0, Math.min(image.getHeight() - 1, minimumY));
        final int endX = Math.max(startX, Math.min(image.getWidth() - 1, maximumX));
        final int endY = Math.max(startY, Math.min(image.getHeight() - 1, maximumY));
        NativeImage pixels = toNativeImage(image, startX, startY, endX, endY, checkerboard);
        // A size change needs a new texture object; it is registered under the same textureId, so
        // callers keep drawing with one id.
        if (texture == null
                || texture.getPixels().getWidth() != pixels.getWidth()
                || texture.getPixels().getHeight() != pixels.getHeight()) {
            texture = new DynamicTexture(() -> "Combined Resource Loader paint canvas", pixels);
            minecraft.getTextureManager().register(textureId, texture);
        } else {
            texture.setPixels(pixels);
            texture.upload();
        }
        // Stores the clamped bounds, so covers matches only callers that pass already clamped
        // values.
        this.minimumX = startX;
        this.minimumY = startY;
        this.maximumX = endX;
        this.maximumY = endY;
    }

    private static NativeImage toNativeImage(
            BufferedImage image, int minimumX, int minimumY, int maximumX, int maximumY, boolean checkerboard) {
        NativeImage pixels = new NativeImage(maximumX - minimumX + 1, maximumY - minimumY + 1, false);
        for (int y = minimumY; y <= maximumY; y++) {
            for (int x = minimumX; x <= maximumX; x++) {
                int color = image.getRGB(x, y);
                if (checkerboard) {
                    // The two opaque checker colors alternate by pixel parity in image
                    // coordinates, so the pattern stays fixed when the uploaded region moves.
                    int checker = ((x + y) & 1) == 0 ? 0xFFB8B8B8 : 0xFF707070;
                    color = compositeOver(color, checker);
                }
                pixels.setPixel(x - minimumX, y - minimumY, color);
            }
        }
        return pixels;
    }

    /**
     * Source-over blend onto an opaque background, computing each channel as (fg*a + bg*(255-a) +
     * 127) / 255, where the +127 rounds to the nearest value. Example: foreground red 200 at alpha
     * 128 over 112 gives (25600 + 14224 + 127) / 255 = 156. Output alpha is always 255.
     */
    private static int compositeOver(int foreground, int background) {
        int alpha = foreground >>> 24;
        int inverseAlpha = 255 - alpha;
        int red = ((((foreground >>> 16) & 0xFF) * alpha)
                + (((background >>> 16) & 0xFF) * inverseAlpha) + 127) / 255;
        int green = ((((foreground >>> 8) & 0xFF) * alpha)
                + (((background >>> 8) & 0xFF) * inverseAlpha) + 127) / 255;
        int blue = (((foreground & 0xFF) * alpha) + ((background & 0xFF) * inverseAlpha) + 127) / 255;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    @Override
    public void close() {
        // Guarded so that repeat calls release the id only once.
        if (!closed) {
            minecraft.getTextureManager().release(textureId);
            texture = null;
            closed = true;
        }
    }
}
