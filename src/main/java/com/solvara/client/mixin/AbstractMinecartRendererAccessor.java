/*
 * Mixin accessor that reads a minecart renderer's model field, so other client code can reuse the
 * model that renderer holds.
 */
package com.solvara.client.mixin;

import net.minecraft.client.model.object.cart.MinecartModel;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractMinecartRenderer.class)
public interface AbstractMinecartRendererAccessor {
    @Accessor("model")
    MinecartModel combinedResourceLoader$model();
}
