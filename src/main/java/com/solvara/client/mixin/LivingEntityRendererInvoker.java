/*
 * Mixin invoker that calls a living entity renderer's scale and setupRotations steps directly, so
 * other code can apply the same pose transforms to a PoseStack outside the usual render call.
 */
package com.solvara.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {
    @Invoker("scale")
    void combinedResourceLoader$scale(LivingEntityRenderState state, PoseStack pose);

    @Invoker("setupRotations")
    void combinedResourceLoader$setupRotations(LivingEntityRenderState state, PoseStack pose, float bodyRotation, float entityScale);
}
