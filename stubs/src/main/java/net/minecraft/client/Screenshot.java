// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

/** Reads a render target back; with no GPU the frame is blank. */
public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(target.width, target.height, true));
    }
}
