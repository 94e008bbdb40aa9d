/*
 * Swaps the pack list passed to ReloadableResourceManager.createReload for the list that
 * ClientServerPatchManager.appendOverlay returns, so the server's overlay takes part in every
 * client reload.
 */
package com.solvara.client.mixin;

import com.solvara.client.ClientServerPatchManager;

import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Puts the server's published refresh above every pack of a client resource reload.
 */
@Mixin(ReloadableResourceManager.class)
public class ReloadableResourceManagerMixin {
    /**
     * argsOnly at HEAD replaces the parameter before the method reads it.
     */
    @ModifyVariable(method = "createReload", at = @At("HEAD"), argsOnly = true)
    private List<PackResources> combinedresourceloader$appendServerPatch(List<PackResources> packs) {
        return ClientServerPatchManager.appendOverlay(packs);
    }
}
