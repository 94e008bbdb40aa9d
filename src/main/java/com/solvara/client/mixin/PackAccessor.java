/*
 * Mixin accessor that reads the resources supplier a pack was created with.
 */
package com.solvara.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.server.packs.repository.Pack.class)
public interface PackAccessor {
    @Accessor("resources")
    net.minecraft.server.packs.repository.Pack.ResourcesSupplier combinedResourceLoader$getResourcesSupplier();
}
