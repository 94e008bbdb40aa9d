/*
 * Paints one texture and saves it as an override. The first init reads the texture into a paint
 * model and builds a 3D viewport over it. Later inits, after a resize or a rebuild, keep both, so
 * edits survive. Clicks and drags are turned into texture pixels, either picked on the 3D view or
 * mapped onto the 2D canvas, and each change is pushed to the viewport and to the canvas through
 * imageChanged. Opening the Model tab removes this screen's widgets and passes input and drawing
 * to an embedded model editor, which shares the same viewport until it closes and the widgets are
 * rebuilt.
 */
package com.solvara.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;

/**
 * The editor of one texture, opened from the combined-resources screen: the texture on the models
 * that use it (or flat on a 2D canvas), painted pixel by pixel with a 2x2 material, with images
 * stamped onto faces. The Model tab hosts the model editor embedded, on the same 3D view. Done
 * stores the painted image as a custom texture and makes it the texture's override; Cancel and Esc
 * leave without saving.
 */
final class TexturePaintEditorScreen extends Screen implements ModelEditorScreen.ViewportController {
    /**
     * The side of each of the four material swatches, drawn as two rows of two at the top of the
     * inspector.
     */
    private static final int SWATCH = 12;
    /**
     * The height of each target button plus a 2-pixel gap below it.
     */
    private static final int ROW = 18;

    private final Screen parent;
    private final PackCatalog.TextureInfo texture;
    private final Consumer<String> saveTexture;
    private final JsonEditorScreen.Writer saveModel;
    private final Function<String, String> modelSourceLabel;

    private TexturePaintModel paintModel;
    private Texture3DViewport viewport;
    private TexturePaintCanvasTexture canvas;
    /**
     * Whether the 2D canvas replaces the 3D view. pixelAt, dragging, scrolling and file drops all
     * branch on it.
     */
    private boolean canvasShown;
    private TextureMaterial material = TextureMaterial.solid(0xFF000000);
    private ModelEditorScreen modelEditor;
    private CrlEditorLayout layout;
    private int hintY;
    /**
     * Set by a left click that hit a pixel and cleared on any release. Dragging paints only while
     * it is set.
     */
    private boolean painting;
    /**
     * Done stores an image only when this is set, so leaving without changes writes nothing.
     */
    private boolean painted;
    /**
     * The pointer position from the last frame. A file drop carries no position, so it is stamped
     * here.
     */
    private int lastMouseX;
    private int lastMouseY;
    private Component status = Component.empty();

    /**
     * @param saveTexture makes a stored custom texture's source id the texture's override
     * @param saveModel saves an edited model of the Model tab as that model's override
     */
    TexturePaintEditorScreen(Screen parent, PackCatalog.TextureInfo texture, Consumer<String> saveTexture,
                             JsonEditorScreen.Writer saveModel, Function<String, String> modelSourceLabel) {
        super(Component.literal(texture.friendlyName()));
        this.parent = parent;
        this.texture = texture;
        this.saveTexture = saveTexture;
        this.saveModel = saveModel;
        this.modelSourceLabel = modelSourceLabel;
    }

    @Override
    protected void init() {
        // The viewport is null only on the first init, so a resize keeps the painted image.
        if (viewport == null) {
            paintModel = new TexturePaintModel(readTexture());
            viewport = new Texture3DViewport(minecraft, texture, paintModel);
        }
        if (modelEditor != null) {
            // While the Model tab is open, the embedded editor lays out its own controls and this
            // screen adds none.
            modelEditor.init(width, height);
            return;
        }
        layout = CrlEditorLayout.calculate(width, height);
        // The Editor tab does nothing when pressed; it is only shown as the active tab.
        place(new CrlButton(Component.translatable("combinedresourceloader.paint_editor.tab.editor"), () -> { })
                .style(CrlButton.Style.TOGGLE_ON), layout.editorTab());
        place(new CrlButton(Component.translatable("combinedresourceloader.paint_editor.tab.model"), this::openModel),
                layout.modelTab());
        CrlEditorLayout.Bounds footer = layout.inspectorFooter();
        // Done gets half of the footer width after the gap, and Cancel gets the rest. With width
        // 201 and gap 4, Done gets 98 and Cancel gets 99.
        int half = (footer.width() - layout.gap()) / 2;
        place(new CrlButton(CommonComponents.GUI_DONE, this::done).style(CrlButton.Style.PRIMARY),
                new CrlEditorLayout.Bounds(footer.x(), footer.y(), half, footer.height()));
        place(new CrlButton(Component.translatable("combinedresourceloader.paint_editor.cancel"), this::onClose),
                new CrlEditorLayout.Bounds(footer.x() + half + layout.gap(), footer.y(), footer.width() - half - layout.gap(), footer.height()));

        List<CrlButton> tools = List.of(
                new CrlButton(Component.translatable("combinedresourceloader.paint_editor.reset_view"), this::resetView),
                new CrlButton(Component.translatable("combinedresourceloader.paint_editor.frame"), this::frameView),
                new CrlButton(Component.translatable("combinedresourceloader.paint_editor.grid"), () -> {
                    toggleGrid();
                    // The rebuild re-runs init so the Grid button's toggle style shows the new
                    // state.
                    rebuildWidgets();
                }).style(viewport.isGridVisible() ? CrlButton.Style.TOGGLE_ON : CrlButton.Style.NORMAL),
                new CrlButton(Component.translatable("combinedresourceloader.paint_editor.canvas"), () -> {
                    canvasShown = !canvasShown;
                    rebuildWidgets();
                }).style(canvasShown ? CrlButton.Style.TOGGLE_ON : CrlButton.Style.NORMAL));
        CrlEditorLayout.Bounds toolbar = layout.toolbar();
        // The four tools share the toolbar width after three gaps. With width 400 and gap 4, each
        // gets 97.
        int each = (toolbar.width() - layout.gap() * (tools.size() - 1)) / tools.size();
        for (int index = 0; index < tools.size(); index++) {
            place(tools.get(index), new CrlEditorLayout.Bounds(toolbar.x() + index * (each + layout.gap()), toolbar.y(),
                    each, Math.min(22, toolbar.height())));
        }

        // The targets the texture is shown on, as many as fit under the material swatches.
        CrlEditorLayout.Bounds inspector = layout.inspector();
        List<Component> targets = viewport.targetNames();
        // The target list starts below the two swatch rows, with a 6-pixel margin above and below
        // them.
        int y = inspector.y() + 6 + SWATCH * 2 + 6;
        // Targets that would pass the inspector's bottom get no button.
        for (int index = 0; index < targets.size() && y + ROW <= inspector.bottom(); index++, y += ROW) {
            int target = index;
            place(new CrlButton(targets.get(index), () -> {
                viewport.setTarget(target);
                rebuildWidgets();
            }).style(index == viewport.targetIndex() ? CrlButton.Style.TOGGLE_ON : CrlButton.Style.NORMAL),
                    new CrlEditorLayout.Bounds(inspector.x() + 4, y, inspector.width() - 8, ROW - 2));
        }
        // The hint text starts just under the last target row placed.
        hintY = y + 4;
    }

    private void place(CrlButton button, CrlEditorLayout.Bounds bounds) {
        button.setPosition(bounds.x(), bounds.y());
        button.setWidth(bounds.width());
        button.setHeight(bounds.height());
        addRenderableWidget(button);
    }

    /** The texture as the game shows it now; a blank 16x16 one when it can't be read. */
    private BufferedImage readTexture() {
        // The texture is read through the resource manager, so the image is the one currently
        // winning over all packs and overrides.
        Optional<Resource> resource = minecraft.getResourceManager().getResource(Identifier.parse(texture.resourceId()));
        if (resource.isPresent()) {
            try (InputStream input = resource.get().open()) {
                BufferedImage image = ImageIO.read(input);
                if (image != null) {
                    return image;
                }
            } catch (IOException exception) {
                CombinedResourceLoaderClient.LOGGER.warn("Could not read {} to paint it", texture.resourceId(), exception);
            }
        }
        // The fallback is fully transparent, since a new ARGB image starts with every pixel zero.
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    private Texture3DViewport.Bounds viewportBounds() {
        CrlEditorLayout.Bounds area = layout.viewport();
        return new Texture3DViewport.Bounds(area.x(), area.y(), area.width(), area.height());
    }

    /** Where the 2D canvas shows the editable frame: whole screen pixels per texture pixel, centred. */
    private Canvas canvasArea() {
        Texture3DLiveTexture.FrameSize frame = viewport.editableFrameSize();
        CrlEditorLayout.Bounds area = layout.viewport();
        // Uses the largest whole scale that fits inside an 8-pixel margin, and never less than 1.
        // For an area of 300x200 and a 16x16 frame, min(292/16, 192/16) = 12, so the frame is
        // drawn 192x192, starting 54 pixels in from the left.
        int pixel = Math.max(1, Math.min((area.width() - 8) / frame.width(), (area.height() - 8) / frame.height()));
        return new Canvas(area.x() + (area.width() - frame.width() * pixel) / 2,
                area.y() + (area.height() - frame.height() * pixel) / 2, pixel, frame.width(), frame.height());
    }

    /** The pixel under the pointer: on the canvas, or picked on the 3D view. Null off the texture. */
    private TexturePaintModel.PixelPoint pixelAt(double x, double y) {
        if (!canvasShown) {
            Texture3DViewport.PaintHit hit = viewport.pick(x, y);
            return hit == null ? null : hit.point();
        }
        Canvas area = canvasArea();
        // floor, rather than an int cast, keeps a point half a pixel left of the canvas at -1, so
        // it stays off the texture instead of landing on column 0.
        int column = (int) Math.floor((x - area.left()) / area.pixel());
        int row = (int) Math.floor((y - area.top()) / area.pixel());
        return column < 0 || row < 0 || column >= area.columns() || row >= area.rows()
                ? null : new TexturePaintModel.PixelPoint(column, row);
    }

    private void paint(TexturePaintModel.PixelPoint point) {
        // The colour comes from the material at the pixel's own coordinates, so the 2x2 pattern
        // stays aligned with the texture grid wherever painting starts.
        if (paintModel.paint(point, material.colorAt(point.x(), point.y()))) {
            imageChanged();
        }
    }

    /** The material becomes the 2x2 block of the texture the pixel lies in, so its pattern lines up. */
    private void pickMaterial(TexturePaintModel.PixelPoint point) {
        Texture3DLiveTexture.FrameSize frame = viewport.editableFrameSize();
        // Clearing the low bit rounds down to an even cell. Pixel (5,2) gives left 4 and top 2, so
        // the block spans 4..5 by 2..3.
        int left = point.x() & ~1;
        int top = point.y() & ~1;
        // On an odd-sized frame the last block is clamped. With width 5, pixel x 4 uses column 4
        // twice.
        int right = Math.min(left + 1, frame.width() - 1);
        int bottom = Math.min(top + 1, frame.height() - 1);
        BufferedImage image = paintModel.image();
        // The order is top-left, top-right, bottom-left, bottom-right, the same quadrant order the
        // swatches are drawn in.
        material = TextureMaterial.fromPixels(List.of(image.getRGB(left, top), image.getRGB(right, top),
                image.getRGB(left, bottom), image.getRGB(right, bottom)));
    }

    private void imageChanged() {
        painted = true;
        viewport.textureChanged();
        if (canvas != null) {
            Texture3DLiveTexture.FrameSize frame = viewport.editableFrameSize();
            // The whole frame is copied, so the canvas matches however many pixels changed.
            canvas.update(paintModel.image(), 0, 0, frame.width() - 1, frame.height() - 1);
        }
    }

    /**
     * Stores the painted image and makes it the override. The 3D view gives the game its original
     * texture back first, so it doesn't overwrite the saved one the game then loads.
     */
    private void done() {
        if (painted) {
            String source;
            try {
                // If storing fails, the screen stays open and shows the error, so the painting
                // isn't lost.
                source = CustomTextureStore.store(paintModel.image());
            } catch (IOException exception) {
                CombinedResourceLoaderClient.LOGGER.warn("Could not store the painted {}", texture.resourceId(), exception);
                status = Component.translatable("combinedresourceloader.paint_editor.save_failed", String.valueOf(exception.getMessage()));
                return;
            }
            viewport.close();
            saveTexture.accept(source);
        }
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        // Closing returns without storing anything, even after painting.
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public void removed() {
        // Releases the viewport's and canvas's textures whenever the screen is left, by Done,
        // Cancel or Esc.
        viewport.close();
        if (canvas != null) {
            canvas.close();
        }
    }

    // The Model tab: the model named like the texture, in the model editor embedded on the 3D view.

    private void openModel() {
        Identifier id = Identifier.parse(texture.resourceId());
        String path = id.getPath();
        // The model id is derived from the texture id. "minecraft:textures/block/oak_log.png"
        // becomes "minecraft:block/oak_log" before the resolver turns it into a model id.
        if (path.startsWith("textures/") && path.endsWith(".png")) {
            path = path.substring("textures/".length(), path.length() - ".png".length());
        }
        String modelId = ModelTargetResolver.toModelResourceId(id.getNamespace() + ":" + path);
        String json = CrlModelSource.read(modelId);
        if (json == null) {
            // With no model to edit, the Editor tab stays open and only the status changes.
            status = Component.translatable("combinedresourceloader.combined.no_model");
            return;
        }
        modelEditor = new ModelEditorScreen(this, modelId, ResourceNames.friendlyName(modelId), modelSourceLabel.apply(modelId),
                json, text -> saveModel.write(modelId, text), null, true, this::closeModel, this);
        // The widgets are removed so that clicks and drawing go only to the embedded editor.
        clearWidgets();
        modelEditor.init(width, height);
    }

    private void closeModel() {
        modelEditor = null;
        // With the model editor cleared, init places the Editor tab's widgets again.
        rebuildWidgets();
    }

    @Override
    public void resetView() {
        viewport.resetView();
    }

    @Override
    public void frameView() {
        viewport.frameModel();
    }

    @Override
    public void toggleGrid() {
        viewport.setGridVisible(!viewport.isGridVisible());
    }

    @Override
    public boolean gridVisible() {
        return viewport.isGridVisible();
    }

    @Override
    public Texture3DViewport.ModelHit pickModelSurface(double x, double y) {
        return viewport.modelHit(x, y);
    }

    @Override
    public void tick() {
        super.tick();
        if (modelEditor != null) {
            // Lets the embedded editor clear its timed status message.
            modelEditor.expireStatus();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (modelEditor == null) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            return;
        }
        // The editor's background goes first, then the shared viewport inside the editor's bounds,
        // then its notices on top.
        modelEditor.extractBackground(graphics, mouseX, mouseY, partialTick);
        viewport.draw(graphics, modelEditor.embeddedViewportBounds(), mouseX, mouseY, partialTick);
        modelEditor.drawNoticeOverlay(graphics);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        CrlEditorTheme.screen(graphics, width, height);
        CrlEditorLayout.Bounds inspector = layout.inspector();
        CrlEditorLayout.Bounds statusBar = layout.status();
        CrlEditorTheme.panel(graphics, inspector.x(), inspector.y(), inspector.width(), inspector.height());
        CrlEditorTheme.panel(graphics, statusBar.x(), statusBar.y(), statusBar.width(), statusBar.height());
        // The canvas and the 3D view take the same area, and only one is drawn at a time.
        if (canvasShown) {
            drawCanvas(graphics);
        } else {
            viewport.draw(graphics, viewportBounds(), mouseX, mouseY, partialTick);
        }
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int x = inspector.x() + 6 + quadrant % 2 * SWATCH;
            int y = inspector.y() + 6 + quadrant / 2 * SWATCH;
            graphics.fill(x, y, x + SWATCH, y + SWATCH, material.color(quadrant));
        }
        int lineY = hintY;
        for (FormattedCharSequence line : font.split(Component.translatable("combinedresourceloader.paint_editor.hint"), inspector.width() - 12)) {
            // Hint lines that would pass the inspector's bottom are dropped.
            if (lineY + font.lineHeight > inspector.bottom()) {
                break;
            }
            graphics.text(font, line, inspector.x() + 6, lineY, CrlEditorTheme.TEXT_DIM);
            lineY += font.lineHeight;
        }
        int textY = statusBar.y() + (statusBar.height() - font.lineHeight) / 2;
        int textX = statusBar.x() + 6;
        // The target summary, the current target and the status are laid out left to right, and
        // only the status is drawn in gold.
        for (Component text : List.of(viewport.targetSummary(), viewport.currentTargetName(), status)) {
            graphics.text(font, text, textX, textY, text == status ? CrlEditorTheme.GOLD : CrlEditorTheme.TEXT);
            textX += font.width(text) + 6;
        }
    }

    private void drawCanvas(GuiGraphicsExtractor graphics) {
        CrlEditorLayout.Bounds area = layout.viewport();
        graphics.fill(area.x(), area.y(), area.right(), area.bottom(), CrlEditorTheme.VIEWPORT);
        if (canvas == null) {
            // The canvas texture is created on first use and released in removed.
            canvas = new TexturePaintCanvasTexture(minecraft);
        }
        Texture3DLiveTexture.FrameSize frame = viewport.editableFrameSize();
        // The canvas is only filled here when it doesn't yet cover the frame. After that,
        // imageChanged keeps it up to date.
        if (!canvas.covers(0, 0, frame.width() - 1, frame.height() - 1)) {
            canvas.update(paintModel.image(), 0, 0, frame.width() - 1, frame.height() - 1);
        }
        Canvas shown = canvasArea();
        graphics.blit(canvas.textureId(), shown.left(), shown.top(), shown.left() + shown.columns() * shown.pixel(),
                shown.top() + shown.rows() * shown.pixel(), 0.0F, 1.0F, 0.0F, 1.0F);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (modelEditor != null) {
            return modelEditor.mouseClicked(event, doubleClick);
        }
        // Buttons get the click first, so a click on a widget never paints.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only a left click inside the viewport area paints or picks.
        if (event.button() != 0 || !layout.viewport().contains(event.x(), event.y())) {
            return false;
        }
        // On the 3D view, a click on an axis control is handled there and doesn't paint.
        if (!canvasShown && viewport.clickAxis(event.x(), event.y(), event.hasShiftDown())) {
            return true;
        }
        TexturePaintModel.PixelPoint point = pixelAt(event.x(), event.y());
        // A Ctrl-click takes the material from the texture instead of painting.
        if (point != null && event.hasControlDown()) {
            pickMaterial(point);
        } else if (point != null) {
            painting = true;
            paint(point);
        }
        // A left click in the viewport is consumed even when it misses the texture.
        return true;
    }

    /** The right button turns the 3D view and the middle one pans it, on both tabs. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // The 3D view is only turned or panned when it is showing. With the canvas shown on the
        // Editor tab, the switch is never reached.
        boolean moved = (modelEditor != null || !canvasShown) && switch (event.button()) {
            case 1 -> viewport.orbit(event.x(), event.y(), dragX, dragY);
            case 2 -> viewport.pan(event.x(), event.y(), dragX, dragY);
            default -> false;
        };
        if (modelEditor != null) {
            // The embedded editor also gets each drag, and the event counts as handled if either
            // the editor or the viewport used it.
            return modelEditor.mouseDragged(event, dragX, dragY) || moved;
        }
        // While painting, each drag event paints the pixel under the pointer and is consumed even
        // when off the texture.
        if (painting) {
            TexturePaintModel.PixelPoint point = pixelAt(event.x(), event.y());
            if (point != null) {
                paint(point);
            }
            return true;
        }
        return moved || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends a paint stroke, on either tab.
        painting = false;
        return modelEditor != null ? modelEditor.mouseReleased(event) : super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // On the Model tab, scrolling outside the shared viewport goes to the editor, and
        // scrolling inside it goes to the 3D view.
        if (modelEditor != null && !modelEditor.embeddedViewportContains(mouseX, mouseY)) {
            return modelEditor.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        if ((modelEditor != null || !canvasShown) && viewport.scroll(mouseX, mouseY, vertical)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return modelEditor != null ? modelEditor.keyPressed(event) : super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return modelEditor != null ? modelEditor.charTyped(event) : super.charTyped(event);
    }

    /** An image dropped over a face of the 3D view is stamped onto that face. */
    @Override
    public void onFilesDrop(List<Path> paths) {
        if (modelEditor != null) {
            // Images are not stamped while the Model tab is open.
            return;
        }
        BufferedImage image = null;
        try {
            // Only the first dropped file is read. If ImageIO can't decode it, it returns null,
            // and the drop fails below.
            image = ImageIO.read(paths.getFirst().toFile());
        } catch (IOException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not read the dropped image {}", paths.getFirst(), exception);
        }
        // A stamp needs the 3D view and a face under the last pointer position. A read failure,
        // the canvas or a miss all show the stamp-failed status.
        if (!canvasShown && image != null && viewport.replaceFaceImage(lastMouseX, lastMouseY, image)) {
            imageChanged();
        } else {
            status = Component.translatable("combinedresourceloader.paint_editor.stamp_failed");
        }
    }

    /**
     * The canvas placement: its top-left corner on screen, the screen pixels per texture pixel,
     * and the frame's width and height in texture pixels.
     */
    private record Canvas(int left, int top, int pixel, int columns, int rows) {
    }
}
