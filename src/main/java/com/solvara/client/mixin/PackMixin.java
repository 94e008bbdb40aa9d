/*
 * Changes two pack flags after vanilla has computed them. For a pack whose source
 * ClientServerContent counts as world-supplied, isRequired and isFixedPosition both return false
 * when the client may override world resources. This lets such a pack be disabled and moved; in
 * any other case the vanilla result stands.
 */
package com.solvara.client.mixin;

import com.solvara.client.ClientServerContent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(net.minecraft.server.packs.repository.Pack.class)
public abstract class PackMixin {
    @Inject(method = "isRequired", at = @At("RETURN"), cancellable = true)
    private void combinedresourceloader$makeServerPackOptionalForAdmin(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object reaches the Pack instance this mixin is applied to.
        net.minecraft.server.packs.repository.Pack pack = (net.minecraft.server.packs.repository.Pack) (Object) this;
        if (ClientServerContent.isWorldSuppliedPack(pack.getPackSource()) && ClientServerContent.canOverrideWorldResources()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isFixedPosition", at = @At("RETURN"), cancellable = true)
    private void combinedresourceloader$makeServerPackMovableForAdmin(CallbackInfoReturnable<Boolean> cir) {
        net.minecraft.server.packs.repository.Pack pack = (net.minecraft.server.packs.repository.Pack) (Object) this;
        if (ClientServerContent.isWorldSuppliedPack(pack.getPackSource()) && ClientServerContent.canOverrideWorldResources()) {
            cir.setReturnValue(false);
        }
    }
}
