/*
 * Applies the same required and fixed-position override to entries in the pack selection screen's
 * model, so world-supplied packs can be deselected and reordered there when overriding is allowed.
 * It also replaces the description of packs whose source is SERVER with fixed text whenever
 * ClientServerContent reports it is available.
 */
package com.solvara.client.mixin;

import com.solvara.client.ClientServerContent;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PackSelectionModel.EntryBase.class)
public abstract class PackSelectionModelEntryMixin implements PackSelectionModel.Entry {
    @Inject(method = "isRequired", at = @At("RETURN"), cancellable = true)
    private void combinedresourceloader$allowAdminToMoveWorldResources(CallbackInfoReturnable<Boolean> cir) {
        // getPackSource comes from the Entry interface this class declares, and at runtime it
        // resolves to the target entry's own method.
        if (ClientServerContent.isWorldSuppliedPack(getPackSource()) && ClientServerContent.canOverrideWorldResources()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isFixedPosition", at = @At("RETURN"), cancellable = true)
    private void combinedresourceloader$allowAdminToReorderWorldResources(CallbackInfoReturnable<Boolean> cir) {
        if (ClientServerContent.isWorldSuppliedPack(getPackSource()) && ClientServerContent.canOverrideWorldResources()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "getDescription", at = @At("RETURN"), cancellable = true)
    private void combinedresourceloader$describeWorldResources(CallbackInfoReturnable<Component> cir) {
        // This checks for SERVER by identity, not through isWorldSuppliedPack, and it skips the
        // override permission check; the replacement text is a literal, not a translation key.
        if (getPackSource() == PackSource.SERVER && ClientServerContent.isAvailable()) {
            cir.setReturnValue(Component.literal("Resources currently included in world"));
        }
    }
}
