// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.function.Supplier;

/** The GPU: it hands out buffers and command encoders, which keep only their sizes. */
public class GpuDevice {
    private final CommandEncoder commandEncoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return commandEncoder;
    }

    /**
     * Label and usage are ignored and only the size is kept; Minecraft's device allocates GPU
     * memory with them.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(size);
    }
}
