// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

/** The render state and GPU device; drawing is the host's renderer and is not rebuilt. */
public final class RenderSystem {
    public static final int PROJECTION_MATRIX_UBO_SIZE = 64;

    private static final GpuDevice DEVICE = new GpuDevice();
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static void setProjectionMatrix(GpuBufferSlice projectionMatrixBuffer, ProjectionType projectionType) {
        RenderSystem.projectionMatrixBuffer = projectionMatrixBuffer;
        RenderSystem.projectionType = projectionType;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }
}
