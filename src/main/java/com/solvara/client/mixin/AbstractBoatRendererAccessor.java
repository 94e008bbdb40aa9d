/*
 * Mixin accessor that lets other code read a boat renderer's texture field and call its model
 * method without reflection.
 */
package com.solvara.client.mixin;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractBoatRenderer.class)
public interface AbstractBoatRendererAccessor {
    @Accessor("texture")
    Identifier combinedResourceLoader$texture();

    /**
     * This is an Invoker, so it calls the renderer's model method rather than reading a field.
     */
    @Invoker("model")
    EntityModel<BoatRenderState> combinedResourceLoader$model();
}
