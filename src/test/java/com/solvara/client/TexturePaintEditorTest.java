package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solvara.GameHost;
import com.solvara.Mixins;
import com.solvara.client.mixin.GuiEntityRendererMixin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.render.state.pip.GuiEntityRenderState;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The texture editor opened on dirt from the combined-resources screen, drawn on the host's dirt block. */
class TexturePaintEditorTest {
    private static final Pattern RECT = Pattern.compile("x=(-?\\d+), y=(-?\\d+), w=(\\d+), h=(\\d+)");

    @TempDir
    static Path gameDir;
    private static GameHost host;
    private static PackSelectionScreen packScreen;

    @BeforeAll
    static void start() throws Exception {
        TexturePacks.write(gameDir);
        host = new GameHost(gameDir);
        // The host's dirt block: a unit cube drawn with the dirt sprite, each face's UVs over the whole sprite.
        BlockState dirt = BuiltInRegistries.BLOCK.register(Identifier.parse("minecraft:dirt"), new Block(RenderShape.MODEL)).defaultBlockState();
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(Identifier.parse("minecraft:block/dirt"), 16, 16), 16, 16, 0, 0) { };
        List<BakedQuad> quads = new ArrayList<>();
        for (Vector3f normal : List.of(new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0),
                new Vector3f(0, -1, 0), new Vector3f(0, 0, 1), new Vector3f(0, 0, -1))) {
            Vector3f u = normal.x != 0 ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
            Vector3f v = new Vector3f(normal).cross(u);
            Vector3f centre = new Vector3f(normal).mul(0.5F).add(0.5F, 0.5F, 0.5F);
            quads.add(new BakedQuad(corner(centre, u, v, -1, -1), corner(centre, u, v, 1, -1), corner(centre, u, v, 1, 1),
                    corner(centre, u, v, -1, 1), UVPair.pack(0, 0), UVPair.pack(1, 0), UVPair.pack(1, 1), UVPair.pack(0, 1),
                    new BakedQuad.MaterialInfo(sprite)));
        }
        host.minecraft.getModelManager().getBlockStateModelSet().register(dirt, (random, parts) -> parts.add(side -> side == null ? quads : List.of()));
        packScreen = new PackScreenActionsTest.BridgedPackScreen(host.minecraft);
    }

    private static Vector3f corner(Vector3f centre, Vector3f u, Vector3f v, int alongU, int alongV) {
        return new Vector3f(u).mul(alongU * 0.5F).add(new Vector3f(v).mul(alongV * 0.5F)).add(centre);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** The combined-resources screen on dirt, as a pack's contents open it, then its texture editor. */
    private static TexturePaintEditorScreen openEditor() {
        host.minecraft.setScreenAndShow(packScreen);
        host.minecraft.setScreenAndShow(CombinedResourceScreen.forTexture(packScreen, packScreen, TexturePacks.DIRT));
        host.runUntil(() -> !TexturePacks.rows(host).isEmpty());
        host.clickKey("combinedresourceloader.combined.edit_texture");
        return assertInstanceOf(TexturePaintEditorScreen.class, host.screen());
    }

    /** The middle of the 3D view. */
    private static void clickView(TexturePaintEditorScreen editor) {
        CrlEditorLayout.Bounds view = CrlEditorLayout.calculate(editor.width, editor.height).viewport();
        host.clickAt(view.x() + view.width() / 2.0, view.y() + view.height() / 2.0);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void click(ModelEditorScreen editor, String control) throws Exception {
        Matcher matcher = RECT.matcher(String.valueOf(field(editor, control)));
        assertTrue(matcher.find());
        host.clickAt(Integer.parseInt(matcher.group(1)) + Integer.parseInt(matcher.group(3)) / 2.0,
                Integer.parseInt(matcher.group(2)) + Integer.parseInt(matcher.group(4)) / 2.0);
    }

    private static List<Path> customTextures() throws Exception {
        Path folder = CrlStorage.customTextures();
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (var files = Files.list(folder)) {
            return files.sorted().toList();
        }
    }

    @Test
    void opensOnDirtWithItsBlockAndDoneAndCancelReturn() {
        openEditor();
        List<String> texts = host.texts();
        assertTrue(texts.contains(Component.translatable("combinedresourceloader.preview_3d.target_count", 1, 1).getString()));
        assertTrue(texts.contains(BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:dirt")).getName().getString()));

        host.clickKey("combinedresourceloader.paint_editor.cancel");
        assertInstanceOf(CombinedResourceScreen.class, host.screen());
        host.click(CommonComponents.GUI_DONE.getString());
        assertSame(packScreen, host.screen());
    }

    @Test
    void paintedPixelIsSavedAsACustomTextureOverrideThatTheManagedPackServes() throws Exception {
        clickView(openEditor());
        host.click(CommonComponents.GUI_DONE.getString());
        assertInstanceOf(CombinedResourceScreen.class, host.screen());

        String source = OverrideManager.config().textureOverrides().get(TexturePacks.DIRT);
        assertTrue(CustomTextureStore.isCustomSource(source));
        byte[] served = TexturePacks.resource(host, TexturePacks.DIRT);
        try (var stored = CustomTextureStore.supplierFor(source).get()) {
            assertArrayEquals(stored.readAllBytes(), served);
        }
        // One pixel painted black over Upper's blue dirt, the rest as it was.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(served));
        int black = 0;
        int blue = 0;
        for (int index = 0; index < 16 * 16; index++) {
            int colour = image.getRGB(index % 16, index / 16);
            black += colour == 0xFF000000 ? 1 : 0;
            blue += colour == 0xFF0000FF ? 1 : 0;
        }
        assertEquals(1, black);
        assertEquals(16 * 16, black + blue);
    }

    @Test
    void cancelAfterPaintingLeavesTheTextureAndTheOverrides() throws Exception {
        Map<String, String> overrides = Map.copyOf(OverrideManager.config().textureOverrides());
        byte[] served = TexturePacks.resource(host, TexturePacks.DIRT);
        List<Path> stored = customTextures();
        TexturePaintEditorScreen editor = openEditor();
        host.minecraft.renderFrame(0, 0);
        // A stroke across the face, so it paints over pixels that aren't black yet.
        CrlEditorLayout.Bounds view = CrlEditorLayout.calculate(editor.width, editor.height).viewport();
        double y = view.y() + view.height() / 2.0;
        editor.mouseClicked(new MouseButtonEvent(view.x() + view.width() / 2.0 - 30, y, new MouseButtonInfo(0, 0)), false);
        for (int x = -30; x <= 30; x += 3) {
            editor.mouseDragged(new MouseButtonEvent(view.x() + view.width() / 2.0 + x, y, new MouseButtonInfo(0, 0)), 3, 0);
        }
        editor.mouseReleased(new MouseButtonEvent(view.x() + view.width() / 2.0 + 30, y, new MouseButtonInfo(0, 0)));
        // The game shows the stroke live, then the texture it had once the editor is left.
        Identifier dirt = Identifier.parse(TexturePacks.DIRT);
        NativeImage live = assertInstanceOf(DynamicTexture.class, host.minecraft.getTextureManager().getTexture(dirt)).getPixels();
        BufferedImage before = ImageIO.read(new ByteArrayInputStream(served));
        assertTrue(IntStream.range(0, 16 * 16).anyMatch(index -> live.getPixel(index % 16, index / 16) != before.getRGB(index % 16, index / 16)));

        host.clickKey("combinedresourceloader.paint_editor.cancel");
        assertInstanceOf(CombinedResourceScreen.class, host.screen());
        assertInstanceOf(SimpleTexture.class, host.minecraft.getTextureManager().getTexture(dirt));
        assertEquals(overrides, OverrideManager.config().textureOverrides());
        assertArrayEquals(served, TexturePacks.resource(host, TexturePacks.DIRT));
        assertEquals(stored, customTextures());
    }

    @Test
    void modelTabEditsTheTexturesModelOnTheViewAndSavesItsOverride() throws Exception {
        TexturePaintEditorScreen editor = openEditor();
        host.clickKey("combinedresourceloader.paint_editor.tab.model");
        ModelEditorScreen model = assertInstanceOf(ModelEditorScreen.class, field(editor, "modelEditor"));
        host.key(GLFW.GLFW_KEY_ENTER);
        click(model, "R_ADD_CUBE");
        click(model, "R_BRUSH_ADD");
        // The brush lands where the 3D view picks the block's face.
        click(model, "R_VIEWPORT");
        click(model, "R_SAVE");

        String modelId = "minecraft:models/block/dirt.json";
        assertTrue(CrlModelStore.isCustomSource(OverrideManager.config().modelOverrides().get(modelId)));
        String json = new String(TexturePacks.resource(host, modelId), StandardCharsets.UTF_8);
        assertEquals(7, JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("elements").size());

        click(model, "R_TAB_BROWSE");
        assertNull(field(editor, "modelEditor"));
        assertSame(editor, host.screen());
    }

    @Test
    void theEditorsEntityBorrowsAPerspectiveProjectionUntilPrepareEnds() throws Exception {
        GuiEntityRendererMixin renderer = new GuiEntityRendererMixin();
        EntityRenderState plain = new EntityRenderState();
        EntityRenderState edited = new EntityRenderState();
        Texture3DCamera.register(edited, new Texture3DCamera.Settings(40.0F, 2.0F));
        RenderSystem.setProjectionMatrix(null, ProjectionType.ORTHOGRAPHIC);

        PoseStack pose = new PoseStack();
        Mixins.call(renderer, "combinedResourceLoader$editorCamera",
                new GuiEntityRenderState(plain, new Vector3f(), new Quaternionf(), 0, 0, 100, 80), pose, new CallbackInfo("renderToTexture", false));
        assertEquals(ProjectionType.ORTHOGRAPHIC, RenderSystem.getProjectionType());
        Mixins.call(renderer, "combinedResourceLoader$editorCamera",
                new GuiEntityRenderState(edited, new Vector3f(), new Quaternionf(), 0, 0, 100, 80), pose, new CallbackInfo("renderToTexture", false));
        assertEquals(ProjectionType.PERSPECTIVE, RenderSystem.getProjectionType());
        assertEquals(-2.0F, pose.last().pose().m32());

        renderer.combinedResourceLoader$releaseEditorProjection();
        assertEquals(ProjectionType.ORTHOGRAPHIC, RenderSystem.getProjectionType());
        assertNull(RenderSystem.getProjectionMatrixBuffer());
    }
}
