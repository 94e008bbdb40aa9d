/*
 * Drives the model editor as reached from the JSON editor's preview, with one GameHost and one
 * temporary game directory shared by all cases. Helpers find a control's bounds by reading a
 * private field of the screen through reflection and parsing its text. Other helpers click a
 * control's centre, type into fields and scroll the inspector. Every save appends the model JSON
 * to a shared list, and save() checks the list grew by one before parsing the newest entry. Cases
 * cover adding and editing cubes, undo and redo, parent adoption, validation, face settings, brush
 * strokes and stamping an image onto a face's UV area.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvara.GameHost;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The model editor as the JSON editor's preview opens it, driven through its controls. */
class ModelEditorScreenTest {
    private static final String MODEL = "minecraft:models/block/lamp.json";
    /**
     * Six faces that all use the #all texture variable, joined into the cube models below.
     */
    private static final String CUBE_FACES = "\"faces\":{\"north\":{\"texture\":\"#all\"},\"east\":{\"texture\":\"#all\"},"
            + "\"south\":{\"texture\":\"#all\"},\"west\":{\"texture\":\"#all\"},\"up\":{\"texture\":\"#all\"},\"down\":{\"texture\":\"#all\"}}";
    /**
     * A full 16 by 16 by 16 stone cube, with a volume of 4096.
     */
    private static final String STONE_CUBE = "{\"textures\":{\"all\":\"minecraft:block/stone\"},"
            + "\"elements\":[{\"from\":[0,0,0],\"to\":[16,16,16]," + CUBE_FACES + "}]}";
    /**
     * Parses bounds out of a control's string form; x and y may be negative.
     */
    private static final Pattern RECT = Pattern.compile("x=(-?\\d+), y=(-?\\d+), w=(\\d+), h=(\\d+)");

    /**
     * Static so the single host, set up before all cases, can use the same directory.
     */
    @TempDir
    static Path gameDir;
    private static GameHost host;
    /**
     * Shared across cases, so each check compares sizes or reads the last entry rather than
     * counting from zero.
     */
    private static final List<String> saved = new ArrayList<>();

    @BeforeAll
    static void start() {
        host = new GameHost(gameDir);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static void writeModel(String name, String json) throws Exception {
        // Model files go under the vanilla folder of the game directory, and a later write with
        // the same name overwrites the earlier file.
        Path file = gameDir.resolve("vanilla/assets/minecraft/models/block/" + name + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /** Opens the JSON editor on the model and its parents, then its preview: the model editor. */
    private static ModelEditorScreen open(String json) throws Exception {
        writeModel("lamp", json);
        // Targets are the lamp model and whatever parents CrlModelSource::read resolves for it.
        List<JsonEditorScreen.Target> targets = CrlModelClosure.resolveThrough(CrlModelSource::read, List.of(MODEL)).stream()
                .map(id -> new JsonEditorScreen.Target(id, ResourceNames.friendlyName(id), "Test Pack")).toList();
        // The JSON editor's own saves are dropped. Its preview factory builds the model editor,
        // whose saves go to the shared list and whose reference lookup always answers null.
        host.minecraft.setScreenAndShow(new JsonEditorScreen(null, targets, 0, CrlModelSource::read, (id, text) -> { },
                (parent, id, text) -> new ModelEditorScreen(parent, id, ResourceNames.friendlyName(id), "Test Pack", text,
                        saved::add, reference -> null)));
        // The preview button is clicked and Enter pressed, and only then must the screen be the
        // model editor.
        host.clickKey("combinedresourceloader.json_editor.preview");
        host.key(GLFW.GLFW_KEY_ENTER);
        return assertInstanceOf(ModelEditorScreen.class, host.screen());
    }

    /** x, y, width, height of one of the editor's controls. */
    private static int[] rect(String name, int index) throws Exception {
        // Reads the named private field of the current screen; for an array field the index picks
        // the element, otherwise the index is ignored.
        Field field = ModelEditorScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(host.screen());
        Matcher matcher = RECT.matcher(String.valueOf(value.getClass().isArray() ? Array.get(value, index) : value));
        // Fails when the value's text does not contain bounds in the expected form.
        assertTrue(matcher.find());
        return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))};
    }

    private static void click(String name, int index) throws Exception {
        int[] rect = rect(name, index);
        // Clicks the centre: bounds x=10, y=20, w=30, h=10 give the point 25, 25.
        host.clickAt(rect[0] + rect[2] / 2.0, rect[1] + rect[3] / 2.0);
    }

    private static void click(String name) throws Exception {
        click(name, 0);
    }

    private static void ctrl(int key) {
        host.screen().keyPressed(new KeyEvent(key, 0, GLFW.GLFW_MOD_CONTROL));
    }

    private static void typeInto(String name, int index, String text) throws Exception {
        click(name, index);
        // Select-all makes the typed text replace the field, and Enter commits it.
        ctrl(GLFW.GLFW_KEY_A);
        host.type(text);
        host.key(GLFW.GLFW_KEY_ENTER);
    }

    private static void scrollInspector(int steps) throws Exception {
        int[] inspector = rect("R_INSPECTOR", 0);
        for (int step = 0; step < steps; step++) {
            // Each step scrolls one notch down at a point 4 pixels right of the inspector's left
            // edge and 100 pixels below its top.
            host.screen().mouseScrolled(inspector[0] + 4, inspector[1] + 100, 0, -1);
        }
    }

    private static JsonObject save() throws Exception {
        int before = saved.size();
        click("R_SAVE");
        // Exactly one new entry proves the click saved once.
        assertEquals(before + 1, saved.size());
        return JsonParser.parseString(saved.getLast()).getAsJsonObject();
    }

    private static JsonArray elements(JsonObject model) {
        return model.getAsJsonArray("elements");
    }

    /**
     * Sums each element's box volume: one full cube gives 16 × 16 × 16 = 4096.
     */
    private static float volume(JsonObject model) {
        float total = 0;
        for (JsonElement element : elements(model)) {
            JsonArray from = element.getAsJsonObject().getAsJsonArray("from");
            JsonArray to = element.getAsJsonObject().getAsJsonArray("to");
            float size = 1;
            for (int axis = 0; axis < 3; axis++) {
                size *= to.get(axis).getAsFloat() - from.get(axis).getAsFloat();
            }
            total += size;
        }
        return total;
    }

    /**
     * Returns translated text as the status line shows it, for comparing with the screen's texts.
     */
    private static String status(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Test
    void addDuplicateDeleteTypeUndoRedoAndSave() throws Exception {
        open("{\"textures\":{\"all\":\"minecraft:block/stone\"}}");
        // Deleting the only cube leaves nothing selected; the object list still draws.
        click("R_ADD_CUBE");
        click("R_DELETE");
        // A frame is drawn with nothing selected to show drawing still goes through.
        host.minecraft.renderFrame(0, 0);
        click("R_ADD_CUBE");
        // Moving the start x to 2 keeps the end x at 16, and a height of 4 sets the end y, giving
        // from [2,0,0] to [16,4,16].
        typeInto("R_FROM", 0, "2");
        typeInto("R_SIZE", 1, "4");
        click("R_DUPLICATE");
        assertEquals(2, elements(save()).size());
        // Delete, undo and redo: two cubes after the undo, one after the redo.
        click("R_DELETE");
        ctrl(GLFW.GLFW_KEY_Z);
        assertEquals(2, elements(save()).size());
        ctrl(GLFW.GLFW_KEY_Y);
        JsonArray cubes = elements(save());
        assertEquals(1, cubes.size());
        JsonObject cube = cubes.get(0).getAsJsonObject();
        assertEquals("[2,0,0]", cube.get("from").toString());
        assertEquals("[16,4,16]", cube.get("to").toString());
        assertEquals("#all", cube.getAsJsonObject("faces").getAsJsonObject("up").get("texture").getAsString());

        // A bad number keeps the field open; closing leaves for the JSON editor once it is fixed.
        click("R_NAME");
        ctrl(GLFW.GLFW_KEY_A);
        host.type("Base");
        // Tab moves to the next field, where "two" is not a number.
        host.key(GLFW.GLFW_KEY_TAB);
        ctrl(GLFW.GLFW_KEY_A);
        host.type("two");
        click("R_CANCEL");
        assertInstanceOf(ModelEditorScreen.class, host.screen());
        assertTrue(host.texts().contains(status("combinedresourceloader.model_editor.bad_number")));
        host.key(GLFW.GLFW_KEY_ESCAPE);
        click("R_CANCEL");
        assertInstanceOf(JsonEditorScreen.class, host.screen());
        // The newest save names the cube Base, so the name typed before the bad number was kept.
        assertEquals("Base", elements(JsonParser.parseString(saved.getLast()).getAsJsonObject())
                .get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void modelWithoutElementsAdoptsItsParentsAndValidationReportsTheFirstProblem() throws Exception {
        // The post model has two elements, and mid only points at post, so the lamp reaches
        // elements two parents up.
        writeModel("post", "{\"textures\":{\"all\":\"minecraft:block/oak_log\"},\"elements\":["
                + "{\"from\":[6,0,6],\"to\":[10,16,10]," + CUBE_FACES + "},{\"from\":[0,0,0],\"to\":[16,2,16]," + CUBE_FACES + "}]}");
        writeModel("mid", "{\"parent\":\"block/post\"}");
        open("{\"parent\":\"minecraft:block/mid\",\"textures\":{\"all\":\"minecraft:block/stone\"}}");
        // The status names the parent the elements came from and how many there are.
        assertTrue(host.texts().contains(status("combinedresourceloader.model_editor.adopted_parent", "block/post", 2)));
        JsonObject adopted = save();
        assertEquals(2, elements(adopted).size());
        // The saved model keeps its own parent reference rather than the one its elements came
        // from.
        assertEquals("minecraft:block/mid", adopted.get("parent").getAsString());

        // A model on item/generated without elements gets a flat element whose south face uses
        // #layer0.
        open("{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"minecraft:item/stick\"}}");
        assertTrue(host.texts().contains(status("combinedresourceloader.model_editor.adopted_generated")));
        JsonObject plate = elements(save()).get(0).getAsJsonObject();
        assertEquals("#layer0", plate.getAsJsonObject("faces").getAsJsonObject("south").get("texture").getAsString());

        open("{\"textures\":{\"all\":\"minecraft:block/stone\"},\"elements\":[{\"name\":\"Lid\",\"from\":[0,0,0],\"to\":[16,16,16],"
                + "\"rotation\":{\"angle\":30,\"axis\":\"y\",\"origin\":[8,8,8]},\"faces\":{\"up\":{\"texture\":\"#top\"}}}]}");
        // Ten scroll steps bring the validate button into reach.
        scrollInspector(10);
        click("R_VALIDATE");
        // The status reports the 30-degree rotation as the first problem, prefixed with the
        // element's name.
        assertTrue(host.texts().contains(status("combinedresourceloader.model_editor.invalid", 2,
                "Lid: rotation must be -45, -22.5, 0, 22.5 or 45 degrees.")));
        // The first save click on the invalid model records nothing, while the next one, made
        // through save(), must record exactly one entry.
        int before = saved.size();
        click("R_SAVE");
        assertEquals(before, saved.size());
        save();
    }

    @Test
    void faceUvRotationCullfaceDetachAndPalette() throws Exception {
        // Adds a top texture variable for dirt beside all.
        open(STONE_CUBE.replace("stone\"}", "stone\",\"top\":\"minecraft:block/dirt\"}"));
        scrollInspector(10);
        // One step past the first face selects east, the face checked below.
        click("R_FACE_NEXT");
        // Setting index 2 of the UV fields to 8 turns east's UV into [0,0,8,16].
        typeInto("R_UV", 2, "8");
        // One click each sets the face rotation to 90 and the cullface to north.
        click("R_FACE_ROTATION");
        click("R_CULLFACE");
        int[] palette = rect("R_PALETTE", 0);
        // Palette cells are at most 28 pixels, fitted to the palette width less 6. The click lands
        // in the middle of the second row, 3 + cell + 3 + cell/2 below the top, which picks #top;
        // with a 28-pixel cell that is 48 pixels down.
        int cell = Math.min(28, palette[2] - 6);
        host.clickAt(palette[0] + palette[2] / 2.0, palette[1] + 3 + (cell + 3) + cell / 2.0);
        // Moving on to south and detaching gives that face its own texture variable, face_south,
        // holding the stone texture it had through #all.
        click("R_FACE_NEXT");
        click("R_DETACH");

        JsonObject model = save();
        JsonObject faces = elements(model).get(0).getAsJsonObject().getAsJsonObject("faces");
        JsonObject east = faces.getAsJsonObject("east");
        assertEquals("[0,0,8,16]", east.get("uv").toString());
        assertEquals(90, east.get("rotation").getAsInt());
        assertEquals("north", east.get("cullface").getAsString());
        assertEquals("#top", east.get("texture").getAsString());
        assertEquals("#face_south", faces.getAsJsonObject("south").get("texture").getAsString());
        assertEquals("minecraft:block/stone", model.getAsJsonObject("textures").get("face_south").getAsString());
        // West was not touched and keeps #all.
        assertEquals("#all", faces.getAsJsonObject("west").get("texture").getAsString());
    }

    @Test
    void brushStrokesSplitTheCubeAndUndoInOneStep() throws Exception {
        open(STONE_CUBE);
        save();
        // The first save is the baseline each undo must return to exactly.
        String original = saved.getLast();
        String[] tools = {"R_BRUSH_ADD", "R_BRUSH_REPLACE", "R_BRUSH_ERASE"};
        for (int tool = 0; tool < tools.length; tool++) {
            click(tools[tool]);
            // One stroke at the viewport's centre, then one save.
            click("R_VIEWPORT");
            JsonObject model = save();
            // Adding a pixel gives 4097, replacing keeps 4096 and erasing leaves 4095, while the
            // cube is split into 7, 6 and 5 boxes.
            assertEquals(16 * 16 * 16 + 1 - tool, volume(model), 0.001);
            assertEquals(7 - tool, elements(model).size());
            // The saved text carries "Added pixel" only for the add tool and "Replaced pixel" only
            // for the replace tool.
            assertEquals(tool == 0, saved.getLast().contains("Added pixel"));
            assertEquals(tool == 1, saved.getLast().contains("Replaced pixel"));
            // A single undo must restore the exact baseline text, so each stroke is one history
            // step.
            ctrl(GLFW.GLFW_KEY_Z);
            save();
            assertEquals(original, saved.getLast());
        }
    }

    @Test
    void stampsAnImageOntoTheUvQuadOfTheFaceUnderThePointer() throws Exception {
        // Every face maps the top-left 8 by 8 quarter of its texture.
        open(STONE_CUBE.replace("\"texture\"", "\"uv\":[0,0,8,8],\"texture\""));
        int[] viewport = rect("R_VIEWPORT", 0);
        // A frame is drawn before asking which face lies under the viewport's centre and where its
        // UV corners fall.
        host.minecraft.renderFrame(0, 0);
        List<TexturePaintModel.UvPoint> corners = ((ModelEditorScreen) host.screen()).paintFaceUv(
                viewport[0] + viewport[2] / 2.0, viewport[1] + viewport[3] / 2.0, "minecraft:textures/block/stone.png");
        BufferedImage texture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        BufferedImage stamp = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};
        stamp.setRGB(0, 0, 2, 2, colours, 0, 2);
        // The 2 by 2 stamp is stretched over the 8 by 8 quad, so each stamp pixel fills a 4 by 4
        // block.
        TexturePaintModel paint = new TexturePaintModel(texture);
        assertTrue(paint.replaceUvQuad(stamp, corners, 16, 16));
        BufferedImage painted = paint.image();
        // The stamp's pixels land in row order: top-left block, top-right block at (7,3),
        // bottom-left at (3,7) and bottom-right at (4,4).
        assertEquals(colours[0], painted.getRGB(0, 0));
        assertEquals(colours[1], painted.getRGB(7, 3));
        assertEquals(colours[2], painted.getRGB(3, 7));
        assertEquals(colours[3], painted.getRGB(4, 4));
        // Pixels just past the quad keep the blank image's zero value.
        assertEquals(0, painted.getRGB(8, 4));
        assertEquals(0, painted.getRGB(4, 8));
        // Stamping the same image a second time returns false.
        assertFalse(paint.replaceUvQuad(stamp, corners, 16, 16));
    }
}
