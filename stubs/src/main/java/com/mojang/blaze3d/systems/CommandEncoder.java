// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

/**
 * Writes to GPU buffers and textures. The writes are checked as the game checks them (range, mip
 * level, closed objects); the data itself goes to the GPU, which is not rebuilt.
 */
public class CommandEncoder {
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) {
            throw new IllegalStateException("Buffer already closed");
        }
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Cannot write more data than the slice allows (attempting to write "
                    + data.remaining() + " bytes into a slice of length " + slice.length() + ")");
        }
    }

    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depthOrLayer, int destX, int destY) {
        if (image.isClosed()) {
            throw new IllegalStateException("Image is closed");
        }
        if (mipLevel < 0 || mipLevel >= texture.getMipLevels()) {
            throw new IllegalArgumentException("Invalid mipLevel " + mipLevel + ", must be >= 0 and < " + texture.getMipLevels());
        }
        if (depthOrLayer != 0) {
            throw new IllegalArgumentException("Invalid depthOrLayer " + depthOrLayer + " of a 2D texture");
        }
        int width = texture.getWidth(mipLevel);
        int height = texture.getHeight(mipLevel);
        if (destX < 0 || destY < 0 || destX + image.getWidth() > width || destY + image.getHeight() > height) {
            throw new IllegalArgumentException("Dest texture (" + width + "x" + height + ") is not large enough to write a rectangle of "
                    + image.getWidth() + "x" + image.getHeight() + " at " + destX + "x" + destY + " (at mip level " + mipLevel + ")");
        }
    }
}
