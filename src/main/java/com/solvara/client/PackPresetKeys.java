package com.solvara.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

/**
 * Handles key presses for pack preset groups.
 *
 * <p>No key mappings are registered; presses are read directly from the key callback, so a preset
 * key is never taken away from any other binding.
 */
public final class PackPresetKeys {
    /**
     * Action value for a fresh press. Repeats and releases are ignored, so holding a key toggles
     * only once.
     */
    private static final int PRESS = 1;

    /**
     * Volatile because refresh can replace the presets while the key callback reads them.
     */
    private static volatile PackPresets presets = new PackPresets();

    private PackPresetKeys() {
    }

    public static void register() {
        refresh();
    }

    public static void refresh() {
        presets = PackPresets.load();
        CombinedResourceLoaderClient.LOGGER.info("Pack preset bindings: {}", presets.isEmpty() ? "none" : presets.keys());
    }

    public static void onKeyPress(long window, int action, KeyEvent event) {
        if (action != PRESS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.gui.screen() != null) {
            // Typing in a menu or chat must never flip a pack group.
            return;
        }
        // The field is read once, so the lookup and the queued toggle both use the same presets
        // even if a refresh happens in between.
        PackPresets current = presets;
        if (current.isEmpty()) {
            return;
        }

        InputConstants.Key key;
        try {
            // Keys that cannot be resolved are ignored instead of letting the exception escape the
            // input callback.
            key = InputConstants.getKey(event);
        } catch (RuntimeException ignored) {
            return;
        }

        List<String> group = current.packsFor(key.getName());
        if (group.isEmpty()) {
            // Most keypresses land here, so this is logged at debug only.
            CombinedResourceLoaderClient.LOGGER.debug("No pack group bound to {}", key.getName());
            return;
        }

        // The toggle runs later on the client thread rather than inside the key callback.
        minecraft.execute(() -> PackPresetApplier.toggle(key.getName(), current));
    }
}
