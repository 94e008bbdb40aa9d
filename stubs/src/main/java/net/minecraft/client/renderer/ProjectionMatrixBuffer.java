// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;

/** A uniform buffer holding one projection matrix; the upload goes to the GPU, which is not rebuilt. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String name) {
        this.buffer = RenderSystem.getDevice().createBuffer(() -> "Projection matrix UBO " + name, 136,
                RenderSystem.PROJECTION_MATRIX_UBO_SIZE);
    }

    public GpuBufferSlice getBuffer(Matrix4f projectionMatrix) {
        return buffer.slice();
    }

    @Override
    public void close() {
        buffer.close();
    }
}
