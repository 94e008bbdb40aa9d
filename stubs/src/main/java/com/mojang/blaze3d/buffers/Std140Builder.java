// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

/** Lays values out in a byte buffer with the std140 alignment rules of uniform blocks. */
public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    public Std140Builder putMat4f(Matrix4fc value) {
        align(16);
        value.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    public ByteBuffer get() {
        return buffer.flip();
    }

    private void align(int alignment) {
        int position = buffer.position();
        buffer.position((position + alignment - 1) / alignment * alignment);
    }
}
