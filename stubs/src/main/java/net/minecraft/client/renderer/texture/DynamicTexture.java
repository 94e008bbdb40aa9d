// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from an image the code holds; upload keeps nothing beyond the image. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null && this.pixels != pixels) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    /**
     * Empty here; the game copies the pixels to the GPU.
     */
    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }

    @Override
    public String toString() {
        return label.get();
    }
}
