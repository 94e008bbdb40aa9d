// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package com.mojang.blaze3d.pipeline;

/** A render target's size; its pixels live on the GPU, which is not rebuilt. */
public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
