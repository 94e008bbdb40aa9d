// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item render state from the model of the stack's item (the model with the item's id). */
public class ItemModelResolver {
    private final ModelManager modelManager;

    public ItemModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void updateForLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
            LivingEntity entity) {
        // Seed 0 here; the game seeds from the entity id and display context.
        updateForTopItem(output, stack, displayContext, entity.level(), entity, 0);
    }

    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
            Level level, LivingEntity owner, int seed) {
        output.clear();
        if (!stack.isEmpty()) {
            modelManager.getItemModel(BuiltInRegistries.ITEM.getKey(stack.getItem())).update(output, stack, this,
                    displayContext, level instanceof ClientLevel clientLevel ? clientLevel : null, owner, seed);
        }
    }
}
