/*
 * Mixin accessor that exposes the reload a loading overlay tracks and the callback it runs when
 * finished; MinecraftOverlayMixin reads both to build its replacement overlay.
 */
package com.solvara.client.mixin;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.server.packs.resources.ReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LoadingOverlay.class)
public interface LoadingOverlayAccessor {
    @Accessor("reload")
    ReloadInstance combinedResourceLoader$getReload();

    @Accessor("onFinish")
    Consumer<Optional<Throwable>> combinedResourceLoader$getOnFinish();
}
