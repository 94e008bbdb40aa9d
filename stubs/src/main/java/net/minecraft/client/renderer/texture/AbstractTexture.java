// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

/** A texture; the GPU side is the host's renderer and is not rebuilt. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    private boolean closed;

    public GpuTexture getTexture() {
        if (texture == null) {
            throw new IllegalStateException("Texture does not exist, can't get it before something initializes it");
        }
        return texture;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Frees no GPU texture, unlike the game's.
        closed = true;
    }
}
