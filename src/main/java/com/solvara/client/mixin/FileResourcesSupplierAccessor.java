/*
 * Mixin accessor that returns the File a file-based pack supplier reads its content from.
 */
package com.solvara.client.mixin;

import java.io.File;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.FileResourcesSupplier.class)
public interface FileResourcesSupplierAccessor {
    @Accessor("content")
    File combinedResourceLoader$getContent();
}
