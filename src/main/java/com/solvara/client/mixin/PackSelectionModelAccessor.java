package com.solvara.client.mixin;

import java.util.List;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the pack screen's own two lists (the selected one top first), so a save that selects a
 * pack can show it there too.
 */
@Mixin(PackSelectionModel.class)
public interface PackSelectionModelAccessor {
    /**
     * These are the model's own lists, not copies. Changes made through them are what the screen
     * shows.
     */
    @Accessor("selected")
    List<Pack> combinedresourceloader$getSelected();

    @Accessor("unselected")
    List<Pack> combinedresourceloader$getUnselected();
}
