/*
 * Keeps one GPU uniform buffer holding a perspective projection matrix, and rewrites it only when
 * the requested width, height or field of view differs from the last written values. Every call
 * returns the same slice, so updates reach callers through the buffer contents. Closing releases
 * the GPU buffer.
 */
package com.solvara.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
final class Texture3DPerspectiveMatrixBuffer implements AutoCloseable {
   private static final int UNIFORM_BUFFER_USAGE = 136;

   private static final float DEGREES_TO_RADIANS = 0.017453292F;
   private final float zNear;
   private final float zFar;
   private final GpuBuffer buffer;
   private final GpuBufferSlice bufferSlice;
   /**
    * These -1 starting values make the first call with a real size write the matrix.
    */
   private int width = -1;
   private int height = -1;
   private float fovDegrees = -1.0F;

   Texture3DPerspectiveMatrixBuffer(final String name, final float zNear, final float zFar) {
      this.zNear = zNear;
      this.zFar = zFar;
      this.buffer = RenderSystem.getDevice()
         .createBuffer(() -> name, UNIFORM_BUFFER_USAGE, RenderSystem.PROJECTION_MATRIX_UBO_SIZE);
      this.bufferSlice = this.buffer.slice(0L, RenderSystem.PROJECTION_MATRIX_UBO_SIZE);
   }

   GpuBufferSlice getBuffer(final int width, final int height, final float fovDegrees) {
      // Floats are compared exactly, so any change in field of view triggers a rewrite.
      if (width != this.width || height != this.height || fovDegrees != this.fovDegrees) {
         Matrix4f matrix = this.createProjectionMatrix(width, height, fovDegrees);
         try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer bytes = Std140Builder.onStack(stack, RenderSystem.PROJECTION_MATRIX_UBO_SIZE)
               .putMat4f(matrix)
               .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(this.buffer.slice(), bytes);
         }

         this.width = width;
         this.height = height;
         this.fovDegrees = fovDegrees;
      }

      return this.bufferSlice;
   }

   private Matrix4f createProjectionMatrix(final int width, final int height, final float fovDegrees) {
      // Clamping height to at least 1 avoids division by zero; for example, 800 by 0 gives an
      // aspect of 800.
      float aspect = (float)width / Math.max(1, height);
      // The field of view is converted to radians here; for example, 90 degrees becomes about
      // 1.571.
      Matrix4f matrix = new Matrix4f().perspective(fovDegrees * DEGREES_TO_RADIANS, aspect, this.zNear, this.zFar);
      // Flip the Y axis of the projection
      matrix.scaleLocal(1.0F, -1.0F, 1.0F);
      return matrix;
   }

   @Override
   public void close() {
      this.buffer.close();
   }
}
