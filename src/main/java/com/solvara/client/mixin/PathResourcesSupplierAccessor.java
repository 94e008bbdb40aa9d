/*
 * Mixin accessor that returns the Path a path-based pack supplier reads its content from.
 */
package com.solvara.client.mixin;

import java.nio.file.Path;

import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathPackResources.PathResourcesSupplier.class)
public interface PathResourcesSupplierAccessor {
    @Accessor("content")
    Path combinedResourceLoader$getContent();
}
