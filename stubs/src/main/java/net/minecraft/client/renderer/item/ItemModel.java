// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The model of an item: it fills a render state with layers for a stack. */
@FunctionalInterface
public interface ItemModel {
    void update(ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver,
            ItemDisplayContext displayContext, ClientLevel level, LivingEntity owner, int seed);
}
