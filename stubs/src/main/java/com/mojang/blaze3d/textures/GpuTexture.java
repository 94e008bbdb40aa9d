// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.textures;

/** A GPU texture's size and mip levels; its pixels live on the GPU, which is not rebuilt. */
public class GpuTexture {
    private final int width;
    private final int height;
    private final int mipLevels;

    public GpuTexture(int width, int height, int mipLevels) {
        if (width <= 0 || height <= 0 || mipLevels <= 0) {
            throw new IllegalArgumentException("Invalid texture size " + width + "x" + height + " with " + mipLevels + " mip levels");
        }
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mipLevels;
    }
}
