// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

/** The baked block and item models; the host registers them. An item without a model draws nothing. */
public class ModelManager {
    /**
     * Draws nothing, unlike the game's, which shows the missing model.
     */
    private static final ItemModel MISSING_ITEM_MODEL = (output, stack, resolver, displayContext, level, owner, seed) -> { };

    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public ItemModel getItemModel(Identifier id) {
        return itemModels.getOrDefault(id, MISSING_ITEM_MODEL);
    }

    /** Host side: sets the model of an item id. */
    public void registerItemModel(Identifier id, ItemModel model) {
        itemModels.put(id, model);
    }
}
