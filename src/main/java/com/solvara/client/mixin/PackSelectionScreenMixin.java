/*
 * Adds the mod's buttons to the pack selection screen and lets other code refresh them or reload
 * the pack lists. On the first init the screen builds one PackScreenActions from its pack folder
 * and its private reload method. Each init after that adds the same object's buttons again. The
 * bridge methods reach the screen's private reload and populateLists through shadows.
 */
package com.solvara.client.mixin;

import com.solvara.client.PackScreenActions;
import com.solvara.client.PackSelectionScreenBridge;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the resource-pack screen the mod's buttons (see {@link PackScreenActions}); the data-pack
 * screen, the same class, gets none.
 */
@Mixin(PackSelectionScreen.class)
public abstract class PackSelectionScreenMixin extends Screen implements PackSelectionScreenBridge {
    @Shadow @Final private Path packDir;
    @Shadow @Final private PackSelectionModel model;

    @Unique private PackScreenActions combinedresourceloader$actions;
    @Unique private boolean combinedresourceloader$opened;

    protected PackSelectionScreenMixin(Component title) {
        super(title);
    }

    @Shadow
    private void reload() {
        // A shadow stands in for the target class's own method, so this body never runs.
        throw new AssertionError();
    }

    @Shadow
    private void populateLists() {
        throw new AssertionError();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void combinedresourceloader$addButtons(CallbackInfo ci) {
        // The actions are made on the first init only, as later ones (resizes, coming back from
        // another screen) keep the pack that was clicked.
        if (!combinedresourceloader$opened) {
            combinedresourceloader$opened = true;
            // When forScreen returns null, the flag is still set, so this screen never gets
            // buttons, even on later inits.
            combinedresourceloader$actions = PackScreenActions.forScreen((PackSelectionScreen) (Object) this, packDir, this::reload);
        }
        if (combinedresourceloader$actions != null) {
            // Runs on every init, so the buttons are put back each time the screen rebuilds its
            // widgets.
            combinedresourceloader$actions.addButtons(this::addRenderableWidget);
        }
    }

    @Override
    public void combinedresourceloader$refreshUrlPackActions() {
        if (combinedresourceloader$actions != null) {
            combinedresourceloader$actions.refresh();
        }
    }

    @Override
    public void combinedresourceloader$reloadPacks() {
        // The order matters. reload rescans the packs, then the managed pack is selected in the
        // model, then populateLists redraws both lists from that model.
        reload();
        PackScreenActions.selectManagedPack(this.model);
        populateLists();
    }
}
