// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.buffers;

/** A GPU buffer of a fixed size; its contents live on the GPU, which is not rebuilt. */
public class GpuBuffer implements AutoCloseable {
    private final long size;
    private boolean closed;

    public GpuBuffer(long size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative buffer size: " + size);
        }
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IllegalArgumentException("Offset of " + offset + " and length " + length
                    + " would put new slice outside buffer's range (of 0," + size + ")");
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
