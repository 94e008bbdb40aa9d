/*
 * Adds a server-presets button to the server add/edit screen, and the button is enabled only while
 * the address box holds a valid server address. Clicking it saves the typed address and name into
 * draft fields and opens the pack preset editor for that address. The next time init runs, the
 * drafts are written back into the edit boxes and then cleared, so the typed values survive the
 * trip to the editor. The button's state is refreshed at the end of init and after every
 * updateAddButtonStatus call.
 */
package com.solvara.client.mixin;

import com.solvara.client.ClientServerContent;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ManageServerScreen.class)
public abstract class ManageServerScreenMixin extends Screen {
    @Shadow private EditBox ipEdit;
    @Shadow private EditBox nameEdit;

    @Unique private Button combinedresourceloader$presetsButton;
    /**
     * Drafts are non-null only between openPresets and the next init; the IP draft alone decides
     * whether a restore happens.
     */
    @Unique private String combinedresourceloader$draftIp;
    @Unique private String combinedresourceloader$draftName;

    protected ManageServerScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void combinedresourceloader$addPresetsButton(CallbackInfo ci) {
        // Restores the text typed before openPresets, then clears both drafts so a later init
        // cannot overwrite new input with stale values.
        if (combinedresourceloader$draftIp != null) {
            ipEdit.setValue(combinedresourceloader$draftIp);
            nameEdit.setValue(combinedresourceloader$draftName);
            combinedresourceloader$draftIp = null;
            combinedresourceloader$draftName = null;
        }

        // The button is 200 wide and centred: with a width of 400 its x is 400 / 2 - 100 = 100,
        // and its y is a quarter of the height plus 93.
        combinedresourceloader$presetsButton = Button.builder(
                        Component.translatable("combinedresourceloader.server_presets.button"),
                        button -> combinedresourceloader$openPresets())
                .bounds(width / 2 - 100, height / 4 + 93, 200, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.server_presets.tooltip")))
                .build();
        addRenderableWidget(combinedresourceloader$presetsButton);
        // Sets the starting enabled state from whatever address the box now holds.
        combinedresourceloader$updatePresetsButton();
    }

    @Inject(method = "updateAddButtonStatus", at = @At("TAIL"))
    private void combinedresourceloader$updatePresetsButton(CallbackInfo ci) {
        combinedresourceloader$updatePresetsButton();
    }

    @Unique
    private void combinedresourceloader$updatePresetsButton() {
        // Guards against calls that arrive before init has built the button.
        if (combinedresourceloader$presetsButton != null) {
            combinedresourceloader$presetsButton.active = ServerAddress.isValidAddress(ipEdit.getValue());
        }
    }

    @Unique
    private void combinedresourceloader$openPresets() {
        combinedresourceloader$draftIp = ipEdit.getValue();
        combinedresourceloader$draftName = nameEdit.getValue();
        // The cast through Object is how a mixin reaches its target instance; the editor gets this
        // screen and the saved address.
        ClientServerContent.openPackPresetEditor((ManageServerScreen) (Object) this, combinedresourceloader$draftIp);
    }
}
