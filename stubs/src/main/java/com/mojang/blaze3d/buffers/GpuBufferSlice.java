// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package com.mojang.blaze3d.buffers;

/** A range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
