/*
 * Passes each keyboard event to PackPresetKeys.onKeyPress, unchanged, before the handler does its
 * own work.
 */
package com.solvara.client.mixin;

import com.solvara.client.PackPresetKeys;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every key press to the key-bound pack groups.
 */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {
    /**
     * Injecting at HEAD without cancelling means the game's own key handling still runs after the
     * pack groups see the key.
     */
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void combinedresourceloader$togglePackGroup(long window, int action, KeyEvent event, CallbackInfo ci) {
        PackPresetKeys.onKeyPress(window, action, event);
    }
}
