/*
 * Mixin accessor for one item layer's render state: it exposes the layer's baked quads, its item
 * transform and its local transform matrix, so other code can read what that layer will draw.
 */
package com.solvara.client.mixin;

import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemLayerRenderStateAccessor {
    @Accessor("quads")
    List<BakedQuad> combinedResourceLoader$getQuads();

    @Accessor("itemTransform")
    ItemTransform combinedResourceLoader$getItemTransform();

    @Accessor("localTransform")
    Matrix4f combinedResourceLoader$getLocalTransform();
}
