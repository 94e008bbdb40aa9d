package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ModelJsonEditTest {
    @TempDir
    Path gameDir;

    @Test
    void savedModelJsonBecomesAModelOverrideInTheManagedPack() throws Exception {
        TexturePacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            TexturePacks.open(host);
            host.type("dirt");
            TexturePacks.clickRow(host, 0);
            host.clickKey("combinedresourceloader.combined.edit_model");
            assertInstanceOf(JsonEditorScreen.class, host.screen());
            host.type("\n");
            host.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL));

            String model = "minecraft:models/block/dirt.json";
            assertTrue(CrlModelStore.isCustomSource(OverrideManager.config().modelOverrides().get(model)));
            String saved = Files.readString(gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/models/block/dirt.json"));
            assertTrue(saved.startsWith("\n{"));
            assertEquals(saved, new String(TexturePacks.resource(host, model), StandardCharsets.UTF_8));
        }
    }
}
