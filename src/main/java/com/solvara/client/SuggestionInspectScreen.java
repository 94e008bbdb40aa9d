/*
 * Lets the user browse the images in a player's suggested packs, filtered by a search box and by
 * two buttons that cycle through the namespace and type filters. The constructor collects the
 * distinct namespaces and types from the resources, and each resulting list starts with the "All"
 * entry. refreshList applies all three filters and rebuilds the TextureList from the resources
 * that pass. Each row draws a checkerboard and then, on top, a preview texture that PreviewCache
 * decodes from the resource's image the first time the row is drawn. PreviewCache also registers
 * that texture with the texture manager and releases every registered texture in removed, unless
 * the screen now shown is another SuggestionInspectScreen.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SuggestionInspectScreen extends Screen {
    private final Screen parent;
    private final String playerName;
    private final List<ClientImagePackArchive.ImageResource> resources;
    private final PreviewCache previews = new PreviewCache();
    private EditBox search;
    private Button namespaceButton;
    private Button typeButton;
    private TextureList list;
    private List<String> namespaces;
    private List<String> types;
    private int namespaceIndex;
    private int typeIndex;

    SuggestionInspectScreen(
            final Screen parent, final String playerName, final List<ClientImagePackArchive.ImageResource> resources) {
        super(Component.translatable("combinedresourceloader.suggested_packs.inspect_title", playerName));
        this.parent = parent;
        this.playerName = playerName;
        // The screen filters this immutable copy, so later changes to the caller's list do not
        // affect it.
        this.resources = List.copyOf(resources);
        // The sets remove duplicate values; their insertion order does not matter because withAll
        // sorts them.
        Set<String> namespaceValues = new LinkedHashSet<>();
        Set<String> typeValues = new LinkedHashSet<>();
        resources.forEach(resource -> {
            namespaceValues.add(resource.namespace());
            typeValues.add(resource.type());
        });
        this.namespaces = withAll(namespaceValues);
        this.types = withAll(typeValues);
    }

    @Override
    protected void init() {
        int contentWidth = Math.min(700, Math.max(260, this.width - 30));
        int left = this.width / 2 - contentWidth / 2;
        this.search = new EditBox(this.font, left, 28, contentWidth, 20,
                Component.translatable("combinedresourceloader.search"));
        this.search.setHint(Component.translatable("combinedresourceloader.search"));
        // Re-filters on every keystroke.
        this.search.setResponder(value -> this.refreshList());
        this.addRenderableWidget(this.search);

        int gap = 6;
        int filterWidth = (contentWidth - gap) / 2;
        this.namespaceButton = Button.builder(this.namespaceMessage(), button -> {
                    // Wraps back to "All" after the last entry; with "All", a and b, index 2 goes
                    // to 0, and since "All" is always present the size is never zero.
                    this.namespaceIndex = (this.namespaceIndex + 1) % this.namespaces.size();
                    button.setMessage(this.namespaceMessage());
                    this.refreshList();
                })
                .bounds(left, 54, filterWidth, 20)
                .build();
        this.addRenderableWidget(this.namespaceButton);
        this.typeButton = Button.builder(this.typeMessage(), button -> {
                    this.typeIndex = (this.typeIndex + 1) % this.types.size();
                    button.setMessage(this.typeMessage());
                    this.refreshList();
                })
                .bounds(left + filterWidth + gap, 54, filterWidth, 20)
                .build();
        this.addRenderableWidget(this.typeButton);

        int top = 80;
        // Leaves 34 px below the list for the Done button.
        int listHeight = Math.max(40, this.height - top - 34);
        this.list = new TextureList(this.minecraft, contentWidth, listHeight, top);
        this.list.updateSizeAndPosition(contentWidth, listHeight, left, top);
        this.addRenderableWidget(this.list);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        button -> this.minecraft.setScreenAndShow(this.parent))
                .bounds(this.width / 2 - 75, this.height - 26, 150, 20)
                .build());
        // Fills the list for the first time; calls made before this point returned early because
        // the list was still null.
        this.refreshList();
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(this.parent);
    }

    @Override
    public void removed() {
        // A SuggestionInspectScreen replacing this one keeps the cached textures registered; any
        // other next screen releases them.
        if (!(this.minecraft.gui.screen() instanceof SuggestionInspectScreen)) {
            this.previews.close();
        }
    }

    /**
     * In init the search box and its responder are created before the list, so this guard skips
     * filtering until the list exists.
     */
    private void refreshList() {
        if (this.list == null) {
            return;
        }
        // Matching ignores case and surrounding spaces, so " Stone " finds any resource whose id
        // or pack title contains "stone".
        String query = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
        String namespace = this.namespaces.get(this.namespaceIndex);
        String type = this.types.get(this.typeIndex);
        // "All" at index 0 disables that filter; otherwise a resource must match the selected
        // namespace and type exactly and pass the search query.
        List<ClientImagePackArchive.ImageResource> visible = this.resources.stream()
                .filter(resource -> "All".equals(namespace) || resource.namespace().equals(namespace))
                .filter(resource -> "All".equals(type) || resource.type().equals(type))
                .filter(resource -> query.isEmpty()
                        || resource.id().toString().toLowerCase(Locale.ROOT).contains(query)
                        || resource.packTitle().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        this.list.replaceResources(visible);
    }

    private Component namespaceMessage() {
        return Component.literal("Mod: " + this.namespaces.get(this.namespaceIndex));
    }

    private Component typeMessage() {
        return Component.literal("Type: " + this.types.get(this.typeIndex));
    }

    /**
     * Puts "All" first, then the values in case-insensitive order, and returns an immutable list.
     */
    private static List<String> withAll(final Set<String> values) {
        List<String> result = new ArrayList<>();
        result.add("All");
        result.addAll(values.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList());
        return List.copyOf(result);
    }

    private final class TextureList extends ContainerObjectSelectionList<TextureRow> {
        private TextureList(final Minecraft minecraft, final int width, final int height, final int y) {
            super(minecraft, width, height, y, 48);
        }

        private void replaceResources(final List<ClientImagePackArchive.ImageResource> resources) {
            this.replaceEntries(resources.stream().map(TextureRow::new).toList());
            // Scrolls back to the top, because the filtered list may be shorter than the current
            // scroll position.
            this.setScrollAmount(0.0D);
        }

        @Override
        public int getRowWidth() {
            return Math.max(1, this.width - 20);
        }

        @Override
        protected int scrollBarX() {
            return this.getRight() - this.scrollbarWidth();
        }
    }

    /**
     * Rows have no widgets, so children and narratables are empty and the rows only display data.
     */
    private final class TextureRow extends ContainerObjectSelectionList.Entry<TextureRow> {
        private final ClientImagePackArchive.ImageResource resource;

        private TextureRow(final ClientImagePackArchive.ImageResource resource) {
            this.resource = resource;
        }

        @Override
        public void extractContent(
                final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered,
                final float partialTick) {
            int x = this.getContentX();
            int y = this.getContentY();
            int width = this.getContentWidth();
            graphics.fill(x, y, x + width, y + this.getContentHeight(), hovered ? 0xB0252525 : 0x9A101010);
            // Draws a 36 px checkerboard of 6 px squares as the backdrop for the preview; the
            // colour depends on the parity of (xx + yy) / 6, so (6, 0) gives 1 and a light square.
            int previewSize = 36;
            for (int yy = 0; yy < previewSize; yy += 6) {
                for (int xx = 0; xx < previewSize; xx += 6) {
                    graphics.fill(x + 5 + xx, y + 5 + yy, x + 5 + xx + 6, y + 5 + yy + 6,
                            ((xx + yy) / 6 & 1) == 0 ? 0xFF777777 : 0xFFBBBBBB);
                }
            }
            // A null result means the image could not be decoded, and only the checkerboard is
            // shown.
            Identifier texture = SuggestionInspectScreen.this.previews.get(this.resource);
            if (texture != null) {
                // Stretches the whole texture, UV 0..1, over the 36 px square, whatever the
                // image's own size.
                graphics.blit(texture, x + 5, y + 5, x + 5 + previewSize, y + 5 + previewSize,
                        0.0F, 1.0F, 0.0F, 1.0F);
            }
            graphics.text(SuggestionInspectScreen.this.font, Component.literal(this.resource.packTitle()),
                    x + 48, y + 8, 0xFFFFFFFF);
            // Text starts at x + 48, so the id is cut to the row width minus 56, with at least 20
            // px.
            graphics.text(SuggestionInspectScreen.this.font,
                    Component.literal(SuggestionInspectScreen.this.font.plainSubstrByWidth(this.resource.id().toString(),
                            Math.max(20, width - 56))),
                    x + 48, y + 24, 0xFFAAAAAA);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }
    }

    /**
     * Maps each resource key to its registered texture id, or to null if decoding failed, so every
     * image is decoded and registered at most once per cache.
     */
    private static final class PreviewCache implements AutoCloseable {
        private final Map<String, Identifier> ids = new LinkedHashMap<>();

        Identifier get(final ClientImagePackArchive.ImageResource resource) {
            // Including the pack title gives the same id in two different packs a separate
            // preview.
            String key = resource.packTitle() + "\n" + resource.id();
            // containsKey, not a null check on get, so a cached failure counts as a hit and a bad
            // image is not decoded again every frame.
            if (this.ids.containsKey(key)) {
                return this.ids.get(key);
            }
            try {
                NativeImage image = NativeImage.read(resource.image());
                // The texture path is the key's hashCode written as unsigned hex.
                Identifier id = Identifier.fromNamespaceAndPath("combinedresourceloader",
                        "suggestion/" + Integer.toUnsignedString(key.hashCode(), 16));
                Minecraft.getInstance().getTextureManager().register(id,
                        new DynamicTexture(() -> "suggested-pack/" + resource.id(), image));
                this.ids.put(key, id);
                return id;
            } catch (IOException | RuntimeException exception) {
                this.ids.put(key, null);
                return null;
            }
        }

        @Override
        public void close() {
            // Releases only the ids that were actually registered, then clears the map, so a later
            // get call decodes and registers the images again.
            for (Identifier id : this.ids.values()) {
                if (id != null) {
                    Minecraft.getInstance().getTextureManager().release(id);
                }
            }
            this.ids.clear();
        }
    }
}
