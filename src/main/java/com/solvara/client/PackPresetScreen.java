/*
 * Lets the player bind packs to preset keys and order packs within each key's group, then save the
 * result. The constructor loads the saved presets, keeps only packs that are still installed, and
 * remembers that value as the baseline. Each edit replaces the working presets value, and the list
 * is then rebuilt from grouped() and filtered by the search text. Clicking a row's key button sets
 * listeningPack, and the next key press is captured by keyPressed. Done writes the presets and
 * reloads the live key bindings only if something changed; Cancel and Esc return to the parent
 * screen without saving.
 */
package com.solvara.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Edits pack preset groups: which key each pack is bound to, and the pack's order within its group.
 *
 * <p>Clicking a row's key button and pressing a key binds the pack to that key; Esc clears it. Rows
 * are grouped by key with per-pack up/down moves.
 */
final class PackPresetScreen extends Screen {
    /**
     * Each row has a title line drawn 6 px below its top and a detail line drawn 19 px below it,
     * with 20 px buttons centred vertically.
     */
    private static final int ROW_HEIGHT = 34;
    private static final int KEY_BUTTON_WIDTH = 96;
    private static final int ARROW_BUTTON_WIDTH = 20;
    private static final int GAP = 4;

    /**
     * Colours are picked by the group's position in orderedKeys(), wrapping after six, so a
     * seventh group reuses the first colour.
     */
    private static final int[] GROUP_COLOURS = {0xFF6CCB5F, 0xFF5FA8CB, 0xFFCBA75F, 0xFFB05FCB, 0xFFCB5F72, 0xFF5FCBB6};

    private final Screen parent;
    /**
     * Baseline compared against in save() to decide whether the live key bindings need refreshing.
     */
    private final PackPresets original;
    /**
     * Working copy; every edit replaces it with the value returned by a PackPresets method.
     */
    private PackPresets presets;

    private record PackEntry(String id, String title) {
    }

    /**
     * Empty until init() fills it; it is rebuilt on every init(), for example after a resize.
     */
    private List<PackEntry> packs = List.of();
    /**
     * Id of the pack waiting for a key press, or null when no row is listening.
     */
    private String listeningPack;

    private EditBox search;
    private PresetList list;
    private int hintY;

    PackPresetScreen(Screen parent) {
        super(Component.translatable("combinedresourceloader.presets.title"));
        this.parent = parent;
        // Groups are pruned to packs that are still installed.
        this.presets = PackPresets.load().retainingOnly(installedPackIds());
        // The baseline is the pruned value, so pruning on its own does not count as a change when
        // deciding whether to refresh the bindings.
        this.original = this.presets;
    }

    /**
     * Ids of every pack in the client repository, used to prune presets that point at packs the
     * player no longer has.
     */
    private static Set<String> installedPackIds() {
        var repository = Minecraft.getInstance().getResourcePackRepository();
        // With no repository there are no installed ids to keep.
        if (repository == null) {
            return Set.of();
        }
        return repository.getAvailablePacks().stream().map(Pack::getId).collect(Collectors.toSet());
    }

    @Override
    protected void init() {
        packs = availablePacks();

        int margin = 10;
        // Content is at least 200 px wide even on a narrower screen.
        int contentWidth = Math.max(200, width - margin * 2);
        int top = 20;
        int footerHeight = 32;

        search = new EditBox(font, margin, top, contentWidth, 20, Component.translatable("combinedresourceloader.presets.search"));
        search.setHint(Component.translatable("combinedresourceloader.presets.search"));
        search.setResponder(ignored -> refreshList());
        addRenderableWidget(search);

        hintY = top + 26;
        // The hint sits at 46 and the list starts at 60. For example, with a height of 240 the
        // list ends at 208 and is 148 tall; it is never shorter than 40.
        int listTop = top + 40;
        int listBottom = height - footerHeight;
        list = new PresetList(minecraft, contentWidth, Math.max(40, listBottom - listTop), listTop);
        list.updateSizeAndPosition(contentWidth, Math.max(40, listBottom - listTop), margin, listTop);
        addRenderableWidget(list);

        // Each footer button is half the content width minus the gap, clamped to 64..150. For
        // example, a width of 400 gives a content width of 380, (380-4)/2 = 188, clamped to 150,
        // so the pair starts at 200 - 304/2 = 48.
        int buttonWidth = Math.min(150, Math.max(64, (contentWidth - GAP) / 2));
        int footerLeft = width / 2 - (buttonWidth * 2 + GAP) / 2;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, ignored -> save())
            .bounds(footerLeft, height - 26, buttonWidth, 20)
            .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, ignored -> onClose())
            .bounds(footerLeft + buttonWidth + GAP, height - 26, buttonWidth, 20)
            .build());

        // The search responder can fire before the list exists; refreshList ignores those calls,
        // so the first fill happens here.
        refreshList();
        setInitialFocus(search);
    }

    /**
     * Player-installed packs plus any pack already in a group, leaving out packs supplied by the
     * world or server.
     */
    private List<PackEntry> availablePacks() {
        PackRepository repository = minecraft.getResourcePackRepository();
        if (repository == null) {
            return List.of();
        }
        // Packs supplied by the world or server are hidden even when they are bound. Other packs
        // appear if their id marks them as player-installed or if they already have a key.
        return repository.getAvailablePacks().stream()
            .filter(pack -> !ClientServerContent.isWorldSuppliedPack(pack.getPackSource()))
            .filter(pack -> PackPresetApplier.isPlayerInstalled(pack.getId()) || presets.keyFor(pack.getId()) != null)
            .map(pack -> new PackEntry(pack.getId(), pack.getTitle().getString()))
            .toList();
    }

    /**
     * Packs grouped by key (in {@link #orderedKeys()} order), each group kept in priority order.
     * Packs with no key follow at the end, sorted by title.
     */
    private List<PackEntry> grouped() {
        // Group members that are not in packs, such as world-supplied ones, are skipped because
        // they have no entry here.
        Map<String, PackEntry> byId = new LinkedHashMap<>();
        packs.forEach(pack -> byId.put(pack.id(), pack));

        List<PackEntry> ordered = new ArrayList<>();
        for (String keyName : orderedKeys()) {
            for (String packId : presets.packsFor(keyName)) {
                PackEntry entry = byId.get(packId);
                if (entry != null) {
                    ordered.add(entry);
                }
            }
        }
        // Unbound packs come after all groups, sorted by title without regard to case.
        packs.stream()
            .filter(pack -> presets.keyFor(pack.id()) == null)
            .sorted(Comparator.comparing(pack -> pack.title().toLowerCase(Locale.ROOT)))
            .forEach(ordered::add);
        return ordered;
    }

    /** Keys that have a group, sorted by their display name. */
    private List<String> orderedKeys() {
        // Group colours follow this order, so adding or removing a key can change the colours of
        // other groups.
        return presets.keys().stream().sorted(Comparator.comparing(this::keyDisplay)).toList();
    }

    private String keyDisplay(String keyName) {
        com.mojang.blaze3d.platform.InputConstants.Key key = PackPresets.parseKey(keyName);
        return key == null ? keyName : key.getDisplayName().getString();
    }

    private int groupColour(String keyName) {
        int index = orderedKeys().indexOf(keyName);
        // Unbound packs have no group and fall back to white.
        if (index < 0) {
            return 0xFFFFFFFF;
        }
        return GROUP_COLOURS[index % GROUP_COLOURS.length];
    }

    private void refreshList() {
        if (list == null) {
            return;
        }
        // The query matches the title or the id as a case-insensitive substring; an empty query
        // keeps every row.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        // The scroll position is saved before rows are replaced and restored afterwards, so an
        // edit does not jump the list back to the top.
        double scroll = list.scrollAmount();
        list.replacePacks(grouped().stream()
            .filter(entry -> query.isEmpty()
                || entry.title().toLowerCase(Locale.ROOT).contains(query)
                || entry.id().toLowerCase(Locale.ROOT).contains(query))
            .toList());
        list.setScrollAmount(scroll);
    }

    private void move(String packId, int delta) {
        // A delta of -1 moves the pack one place up within its group and +1 moves it one place
        // down.
        presets = presets.withMoved(packId, delta);
        refreshList();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Without a listening row, Esc reaches the default handling, which ends in onClose and
        // discards unsaved edits.
        if (listeningPack == null) {
            // Esc backs out of the screen rather than out of its own state.
            return super.keyPressed(event);
        }

        String packId = listeningPack;
        // Listening is cleared before the key is examined, so any key ends it; a key that cannot
        // be bound leaves the assignment unchanged.
        listeningPack = null;
        if (event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_ESCAPE) {
            // Esc removes the pack from its group instead of binding it.
            presets = presets.withAssignment(packId, null);
        } else {
            String keyName = com.mojang.blaze3d.platform.InputConstants.getKey(event).getName();
            if (PackPresets.isBindableKey(keyName)) {
                presets = presets.withAssignment(packId, keyName);
            }
        }
        refreshList();
        return true;
    }

    /**
     * Names the first bound key mapping that uses the same key, or {@code null} when none does.
     */
    private Component conflict(String keyName) {
        com.mojang.blaze3d.platform.InputConstants.Key key = PackPresets.parseKey(keyName);
        if (key == null || minecraft.options == null) {
            return null;
        }
        // Unbound mappings are skipped; the first mapping whose saved key equals this key is
        // reported.
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (!mapping.isUnbound() && key.equals(InputConstants.getKey(mapping.saveString()))) {
                return Component.translatable("combinedresourceloader.presets.conflict", Component.translatable(mapping.getName()));
            }
        }
        return null;
    }

    private void save() {
        try {
            // The file is always written, but the live key bindings are reloaded only when the
            // presets differ from the baseline.
            presets.save();
            if (!presets.equals(original)) {
                PackPresetKeys.refresh();
            }
            minecraft.setScreenAndShow(parent);
        } catch (IOException exception) {
            CombinedResourceLoaderClient.LOGGER.error("Could not save CRL pack presets", exception);
            // The alert's callback returns to this same screen, so the unsaved edits are kept for
            // another try. When the exception has no message, its class name is shown instead.
            minecraft.setScreenAndShow(new AlertScreen(
                () -> minecraft.setScreenAndShow(this),
                Component.translatable("combinedresourceloader.presets.failed.title"),
                Component.literal(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage())
            ));
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen without writing anything.
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 6, 0xFFFFFFFF);

        Component hint = listeningPack != null
            ? Component.translatable("combinedresourceloader.presets.listening_hint")
            : Component.translatable("combinedresourceloader.presets.hint");
        // The hint text and colour switch while a row is waiting for a key.
        graphics.centeredText(font, hint, width / 2, hintY, listeningPack != null ? 0xFF6CCB5F : 0xFFFFC45A);

        // Drawn only when no pack qualified in availablePacks().
        if (packs.isEmpty()) {
            graphics.centeredText(font, Component.translatable("combinedresourceloader.presets.no_packs"), width / 2, 80, 0xFFAAAAAA);
        }
    }

    private static void drawArrow(GuiGraphicsExtractor graphics, int centreX, int centreY, boolean up, int colour) {
        // A small triangle drawn as horizontal runs.
        for (int row = 0; row < 4; row++) {
            // Up runs are 1,2,3,4 half-widths from top to bottom, so the point is at the top; down
            // reverses this. The four rows span centreY-2 to centreY+1.
            int half = up ? row + 1 : 4 - row;
            int y = centreY - 2 + row;
            graphics.fill(centreX - half, y, centreX + half, y + 1, colour);
        }
    }

    private final class PresetList extends ContainerObjectSelectionList<PackRow> {
        private PresetList(Minecraft minecraft, int width, int height, int top) {
            // ROW_HEIGHT is passed as the fixed height of every row.
            super(minecraft, width, height, top, ROW_HEIGHT);
        }

        private void replacePacks(List<PackEntry> packs) {
            replaceEntries(packs.stream().map(PackRow::new).toList());
        }

        @Override
        public int getRowWidth() {
            // Rows are 20 px narrower than the list but never narrower than 1.
            return Math.max(1, width - 20);
        }

        @Override
        protected int scrollBarX() {
            // The scroll bar sits flush with the list's right edge.
            return getRight() - scrollbarWidth();
        }
    }

    private final class PackRow extends ContainerObjectSelectionList.Entry<PackRow> {
        private final PackEntry pack;
        private final Button keyButton;
        private final Button upButton;
        private final Button downButton;

        private PackRow(PackEntry pack) {
            this.pack = pack;
            // The label changes to the listening text on the next frame, because extractContent
            // calls refresh.
            this.keyButton = Button.builder(Component.empty(), ignored -> PackPresetScreen.this.listeningPack = pack.id())
                .bounds(0, 0, KEY_BUTTON_WIDTH, 20)
                .build();
            this.upButton = Button.builder(Component.empty(), ignored -> PackPresetScreen.this.move(pack.id(), -1))
                .bounds(0, 0, ARROW_BUTTON_WIDTH, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.presets.move_up.tooltip")))
                .build();
            this.downButton = Button.builder(Component.empty(), ignored -> PackPresetScreen.this.move(pack.id(), 1))
                .bounds(0, 0, ARROW_BUTTON_WIDTH, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.presets.move_down.tooltip")))
                .build();
            refresh();
        }

        private void refresh() {
            String keyName = PackPresetScreen.this.presets.keyFor(pack.id());
            boolean listening = pack.id().equals(PackPresetScreen.this.listeningPack);
            keyButton.setMessage(listening
                ? Component.translatable("combinedresourceloader.presets.listening")
                : keyName == null
                    ? Component.translatable("combinedresourceloader.presets.none")
                    : Component.literal(PackPresetScreen.this.keyDisplay(keyName)));
            // A clashing key shows the clash in place of the usual tip.
            Component conflict = keyName == null ? null : PackPresetScreen.this.conflict(keyName);
            keyButton.setTooltip(Tooltip.create(conflict != null
                ? conflict
                : Component.translatable("combinedresourceloader.presets.bind.tooltip")));

            // An unbound pack has position -1, so both arrows are disabled. For example, in a
            // group of three the middle pack (index 1) can move both ways, while the last pack
            // (index 2) can only move up.
            List<String> siblings = keyName == null ? List.of() : PackPresetScreen.this.presets.packsFor(keyName);
            int position = siblings.indexOf(pack.id());
            upButton.active = position > 0;
            downButton.active = position >= 0 && position < siblings.size() - 1;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Recomputed every frame because starting to listen does not rebuild the rows; without
            // this the key label would not switch to the listening text.
            refresh();
            int x = getContentX();
            int y = getContentY();
            int rowRight = getContentRight();
            int rowHeight = getContentHeight();
            String keyName = PackPresetScreen.this.presets.keyFor(pack.id());

            graphics.fill(x, y, rowRight, y + rowHeight, hovered ? 0xB0252525 : 0x9A101010);
            if (keyName != null) {
                graphics.fill(x, y, x + 3, y + rowHeight, PackPresetScreen.this.groupColour(keyName));
            }

            // The 20 px buttons are centred vertically and placed right to left: down flush with
            // the right edge, up one gap to its left, and the key button one gap further left.
            int buttonY = y + (rowHeight - 20) / 2;
            downButton.setPosition(rowRight - ARROW_BUTTON_WIDTH, buttonY);
            upButton.setPosition(downButton.getX() - GAP - ARROW_BUTTON_WIDTH, buttonY);
            keyButton.setPosition(upButton.getX() - GAP - KEY_BUTTON_WIDTH, buttonY);

            keyButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
            upButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
            downButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
            // The arrows are centred in the 20 px buttons and greyed out when the button is
            // inactive.
            PackPresetScreen.drawArrow(graphics, upButton.getX() + 10, buttonY + 10, true, upButton.active ? 0xFFFFFFFF : 0xFF6E6E6E);
            PackPresetScreen.drawArrow(graphics, downButton.getX() + 10, buttonY + 10, false, downButton.active ? 0xFFFFFFFF : 0xFF6E6E6E);

            int textX = x + 10;
            // The text gets the space between its left padding and the key button, at least 20 px,
            // and longer titles are cut to fit.
            int textWidth = Math.max(20, keyButton.getX() - GAP - textX);
            graphics.text(
                PackPresetScreen.this.font,
                Component.literal(PackPresetScreen.this.font.plainSubstrByWidth(pack.title(), textWidth)),
                textX,
                y + 6,
                0xFFFFFFFF
            );

            String detail = pack.id();
            int detailColour = 0xFF888888;
            if (keyName != null) {
                List<String> siblings = PackPresetScreen.this.presets.packsFor(keyName);
                // Priority is shown one-based. For example, the first of three packs gives the
                // arguments 1 and 3, followed by the id.
                detail = Component.translatable("combinedresourceloader.presets.priority", siblings.indexOf(pack.id()) + 1, siblings.size())
                    .getString() + "  |  " + detail;
                // A clashing key tints the detail line so the clash is visible without hovering.
                detailColour = PackPresetScreen.this.conflict(keyName) != null ? 0xFFFFC45A : 0xFFBBBBBB;
            }
            graphics.text(
                PackPresetScreen.this.font,
                Component.literal(PackPresetScreen.this.font.plainSubstrByWidth(detail, textWidth)),
                textX,
                y + 19,
                detailColour
            );
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Listing the buttons here is what lets clicks and focus reach them inside the row.
            return List.of(keyButton, upButton, downButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(keyButton, upButton, downButton);
        }
    }
}
