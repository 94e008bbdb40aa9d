/*
 * Opens the JSON editor on a lamp blockstate, its model and that model's parent, all held in an
 * in-memory map, with saves recorded in another map. Keys and clicks then run find and replace,
 * undo, redo and save. They also cover a save blocked by broken JSON, which moves the caret to the
 * bad line, and the unsaved-changes prompt on leaving.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class JsonEditorScreenTest {
    private static final String STATE = "minecraft:blockstates/lamp.json";
    private static final String MODEL = "minecraft:models/block/lamp.json";
    private static final String BASE = "minecraft:models/block/base.json";

    @TempDir
    Path gameDir;

    /**
     * Sends the key straight to the current screen with only the control modifier and scancode 0.
     */
    private static void ctrl(GameHost host, int key) {
        host.screen().keyPressed(new KeyEvent(key, 0, GLFW.GLFW_MOD_CONTROL));
    }

    private static String caretLine(GameHost host) {
        // Ticks once, then reads the box labelled with the translated line text, whose value is
        // the caret's line number as text.
        host.tick();
        String name = Component.translatable("combinedresourceloader.json_editor.line").getString();
        return ((EditBox) host.widget(w -> w.getMessage().getString().equals(name))).getValue();
    }

    @Test
    void editFindReplaceUndoSaveAndLeave() {
        Map<String, String> files = new HashMap<>(Map.of(
                STATE, "{\"variants\":{\"\":{\"model\":\"minecraft:block/lamp\"}}}",
                MODEL, "{\n  \"parent\": \"block/base\",\n  \"textures\": {\n    \"all\": \"minecraft:block/stone\"\n  }\n}",
                BASE, "{\n  \"parent\": \"builtin/entity\"\n}"));
        Map<String, String> written = new HashMap<>();
        try (GameHost host = new GameHost(gameDir)) {
            // The closure follows the blockstate to its model and then to that model's parent; the
            // base's builtin parent adds nothing.
            List<String> closure = CrlModelClosure.resolveThrough(files::get, List.of(STATE));
            assertEquals(List.of(STATE, MODEL, BASE), closure);
            List<JsonEditorScreen.Target> targets = closure.stream()
                    .map(id -> new JsonEditorScreen.Target(id, ResourceNames.friendlyName(id), "Test Pack")).toList();
            // Index 1 opens the model, the second target. Reads come from the map, and each save
            // puts the text under its id.
            host.minecraft.setScreenAndShow(new JsonEditorScreen(null, targets, 1, files::get,
                    (id, text) -> written.put(id, text), null));

            // Ctrl+F opens the find field, the replace button opens a second field, and replace
            // all turns stone into dirt.
            ctrl(host, GLFW.GLFW_KEY_F);
            host.type("stone");
            host.click(Component.translatable("combinedresourceloader.json_editor.replace").getString());
            host.type("dirt");
            host.clickKey("combinedresourceloader.json_editor.replace_all");
            host.key(GLFW.GLFW_KEY_ESCAPE);
            host.clickAt(60, 35);
            ctrl(host, GLFW.GLFW_KEY_S);
            assertTrue(written.get(MODEL).contains("minecraft:block/dirt"));
            // Undo reverts the replace, so the next save writes stone; redo brings dirt back
            // without saving it.
            ctrl(host, GLFW.GLFW_KEY_Z);
            ctrl(host, GLFW.GLFW_KEY_S);
            assertTrue(written.get(MODEL).contains("minecraft:block/stone"));
            ctrl(host, GLFW.GLFW_KEY_Y);

            // A stray character on line 4 breaks the JSON: nothing is written and the caret goes there.
            host.key(GLFW.GLFW_KEY_DOWN);
            host.key(GLFW.GLFW_KEY_DOWN);
            host.key(GLFW.GLFW_KEY_DOWN);
            host.key(GLFW.GLFW_KEY_END);
            host.type("x");
            host.key(GLFW.GLFW_KEY_HOME);
            host.key(GLFW.GLFW_KEY_UP);
            host.key(GLFW.GLFW_KEY_UP);
            assertEquals("2", caretLine(host));
            ctrl(host, GLFW.GLFW_KEY_S);
            // The failed save leaves the stone text from the last good save in place.
            assertTrue(written.get(MODEL).contains("minecraft:block/stone"));
            assertEquals("4", caretLine(host));

            // Leaving with unsaved changes asks first: cancel stays, save writes and leaves.
            host.key(GLFW.GLFW_KEY_END);
            // Deleting the stray character restores valid JSON holding the redone dirt text, still
            // unsaved.
            host.key(GLFW.GLFW_KEY_BACKSPACE);
            host.key(GLFW.GLFW_KEY_ESCAPE);
            String title = Component.translatable("combinedresourceloader.json_editor.unsaved.title").getString();
            assertTrue(host.texts().contains(title));
            // Escape on the prompt cancels it and stays in the editor; the next Escape brings the
            // prompt back, and Enter saves and leaves.
            host.key(GLFW.GLFW_KEY_ESCAPE);
            assertFalse(host.texts().contains(title));
            assertInstanceOf(JsonEditorScreen.class, host.screen());
            host.key(GLFW.GLFW_KEY_ESCAPE);
            host.key(GLFW.GLFW_KEY_ENTER);
            // The editor was opened with a null parent, so leaving leaves no screen.
            assertNull(host.screen());
            assertEquals(files.get(MODEL).replace("stone", "dirt"), written.get(MODEL));
        }
    }
}
