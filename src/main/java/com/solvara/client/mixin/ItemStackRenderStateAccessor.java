/*
 * Mixin accessor for an item stack's render state that exposes the array of layer states and the
 * count of active layers alongside it.
 */
package com.solvara.client.mixin;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] combinedResourceLoader$getLayers();

    @Accessor("activeLayerCount")
    int combinedResourceLoader$getActiveLayerCount();
}
