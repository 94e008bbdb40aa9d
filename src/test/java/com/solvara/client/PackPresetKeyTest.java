/*
 * Checks that a key bound in pack_presets.json toggles its group of packs on and off, by calling
 * the keyboard mixin's handler directly instead of sending real key input. The setup writes four
 * packs, options.txt with Other and Managed selected, a config naming Managed as the managed pack,
 * and a preset binding F6 to A and B. The test presses F7, then F6 twice, ticking after each F6
 * press, and checks the selection after each tick.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvara.GameHost;
import com.solvara.Mixins;
import com.solvara.TestFiles;
import com.solvara.client.mixin.KeyboardHandlerMixin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class PackPresetKeyTest {
    @TempDir
    Path gameDir;

    /**
     * Calls the mixin method by name with window 0, action 1 (GLFW's press) and a callback that
     * cannot be cancelled.
     */
    private void press(int key) throws Exception {
        Mixins.call(new KeyboardHandlerMixin(), "combinedresourceloader$togglePackGroup",
                0L, 1, new KeyEvent(key, 0, 0), new CallbackInfo("keyPress", false));
    }

    @Test
    void boundKeyTogglesItsGroupBelowTheManagedPack() throws Exception {
        Path packs = Files.createDirectories(gameDir.resolve("resourcepacks"));
        for (String name : List.of("A.zip", "B.zip", "Other.zip", "Managed.zip")) {
            Files.write(packs.resolve(name), TestFiles.texturePack(name, "assets/minecraft/textures/block/dirt.png", -1));
        }
        Files.writeString(gameDir.resolve("options.txt"), "resourcePacks:[\"file/Other.zip\",\"file/Managed.zip\"]\n");
        Path crl = Files.createDirectories(gameDir.resolve("CRL"));
        Files.writeString(crl.resolve("combinedresourceloader.json"), "{\"activeManagedPackId\": \"file/Managed.zip\"}");
        Files.writeString(crl.resolve("pack_presets.json"), "{\"groups\": {\"key.keyboard.f6\": [\"file/A.zip\", \"file/B.zip\"]}}");

        try (GameHost host = new GameHost(gameDir)) {
            host.minecraft.setScreenAndShow(null);
            // F7 has no group in the preset, so the selection checked below must come from the F6
            // press alone.
            press(GLFW.GLFW_KEY_F7);
            press(GLFW.GLFW_KEY_F6);
            // The selection is checked only after a tick.
            host.tick();
            // The group goes in right below the managed pack, with B listed before A, and the same
            // order is saved to the options.
            assertEquals(List.of("vanilla", "file/Other.zip", "file/B.zip", "file/A.zip", "file/Managed.zip"),
                    List.copyOf(host.minecraft.getResourcePackRepository().getSelectedIds()));
            assertEquals(List.of("file/Other.zip", "file/B.zip", "file/A.zip", "file/Managed.zip"), host.minecraft.options.resourcePacks);

            // The second press removes both packs of the group, leaving Other and Managed as they
            // were.
            press(GLFW.GLFW_KEY_F6);
            host.tick();
            assertEquals(List.of("vanilla", "file/Other.zip", "file/Managed.zip"),
                    List.copyOf(host.minecraft.getResourcePackRepository().getSelectedIds()));
        }
    }
}
