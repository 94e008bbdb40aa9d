/*
 * Tests the JSON editor for a block model, reached from the combined-resources screen. The first
 * test checks that saving writes the edited text into the managed pack as a model override. The
 * second checks that, after a model preview that saved, going back shows that saved model and
 * saves it again. Each test starts its own GameHost in a temporary game folder through
 * openDirtModelJson. Saving is done by sending a Ctrl+S key event straight to the current screen.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ModelJsonEditTest {
    @TempDir
    Path gameDir;

    /** Opens the JSON editor on dirt's model from the combined-resources screen's Edit model JSON. */
    private GameHost openDirtModelJson() throws Exception {
        // Writes the test packs, filters the combined list to dirt and opens the first row's model
        // JSON, so every test starts in the editor on minecraft:models/block/dirt.json.
        TexturePacks.write(gameDir);
        GameHost host = new GameHost(gameDir);
        TexturePacks.open(host);
        host.type("dirt");
        TexturePacks.clickRow(host, 0);
        host.clickKey("combinedresourceloader.combined.edit_model");
        return host;
    }

    @Test
    void savedModelJsonBecomesAModelOverrideInTheManagedPack() throws Exception {
        try (GameHost host = openDirtModelJson()) {
            assertInstanceOf(JsonEditorScreen.class, host.screen());
            // The typed newline lands at the start of the text, so a saved file beginning with
            // "\n{" proves the edited buffer was written rather than the model as it was loaded.
            host.type("\n");
            host.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL));

            String model = "minecraft:models/block/dirt.json";
            // The override recorded for the model must count as a custom source in CrlModelStore,
            // not a copy taken from another pack.
            assertTrue(CrlModelStore.isCustomSource(OverrideManager.config().modelOverrides().get(model)));
            String saved = Files.readString(gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/models/block/dirt.json"));
            assertTrue(saved.startsWith("\n{"));
            // Reading the model back through the game's resources gives the same text as the file,
            // so the managed pack is what serves the override.
            assertEquals(saved, new String(TexturePacks.resource(host, model), StandardCharsets.UTF_8));
        }
    }

    @Test
    void backFromAPreviewThatSavedTheJsonEditorShowsAndSavesTheSavedModel() throws Exception {
        try (GameHost host = openDirtModelJson()) {
            host.clickKey("combinedresourceloader.json_editor.preview");
            host.key(GLFW.GLFW_KEY_ENTER);
            assertInstanceOf(ModelEditorScreen.class, host.screen());
            // R_ADD_CUBE is private, so its string form is parsed for its x= and y= values to find
            // where the add-cube button is drawn.
            Field addCube = ModelEditorScreen.class.getDeclaredField("R_ADD_CUBE");
            addCube.setAccessible(true);
            Matcher rect = Pattern.compile("x=(-?\\d+), y=(-?\\d+)").matcher(String.valueOf(addCube.get(host.screen())));
            assertTrue(rect.find());
            // The click lands 2 pixels right of and below that corner, inside the button, adding a
            // cube to the model.
            host.clickAt(Integer.parseInt(rect.group(1)) + 2, Integer.parseInt(rect.group(2)) + 2);
            host.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL));
            // Ctrl+S saves the preview's model with the added cube, and Escape then leaves the
            // preview.
            host.key(GLFW.GLFW_KEY_ESCAPE);

            assertInstanceOf(JsonEditorScreen.class, host.screen());
            // Only the saved model has an "elements" entry, so finding it on screen shows the
            // editor reloaded the text the preview saved instead of keeping its old buffer.
            assertTrue(host.texts().stream().anyMatch(line -> line.contains("\"elements\"")));
            host.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL));
            assertTrue(Files.readString(gameDir.resolve("resourcepacks/CRL Combined/assets/minecraft/models/block/dirt.json")).contains("\"elements\""));
        }
    }
}
