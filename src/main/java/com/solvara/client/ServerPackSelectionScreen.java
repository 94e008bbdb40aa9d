/*
 * Shows a searchable, scrollable checklist of server-offered packs and hands the chosen ids to a
 * caller-supplied consumer. The constructor copies the catalog and seeds a working selection set
 * that always contains the required packs. The search box narrows visiblePacks, which is pushed
 * into PackList as fresh PackRow entries. Rows and the select-all button change the shared
 * selected set directly. Each render pass re-reads ClientServerContent to disable controls while
 * busy, refresh labels, and draw status and transfer progress. Apply and Done pass the selection
 * in catalog order, while cancel and close leave the server when joining.
 */
package com.solvara.client;

import com.solvara.network.ServerPackInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ServerPackSelectionScreen extends Screen {
    /**
     * Fixed row height in pixels; the drawing offsets in PackRow.extractContent (title at +7,
     * checkbox at +14..+26, detail at +23) are laid out to fit inside it.
     */
    private static final int ROW_HEIGHT = 44;

    private final Screen parent;
    private final List<ServerPackInfo> packs;
    /**
     * Mutable working copy, so the caller's set stays unchanged while the user edits; the order
     * handed to apply comes from selectedInCatalogOrder, not from this set.
     */
    private final Set<String> selected;
    private final Consumer<List<String>> apply;
    private final boolean joiningServer;

    private EditBox search;
    private PackList list;
    private Button applyButton;
    private Button presetButton;
    private Button exitButton;
    private Button selectAllButton;
    /**
     * Subset of packs matching the current search; it starts as the full catalog so
     * allVisibleSelected and toggleSelectAllVisible work even before refreshList runs.
     */
    private List<ServerPackInfo> visiblePacks;

    public ServerPackSelectionScreen(Screen parent, List<ServerPackInfo> packs, Set<String> selected,
            Consumer<List<String>> apply, boolean joiningServer) {
        super(Component.translatable("combinedresourceloader.server_packs.title"));
        this.parent = parent;
        // List.copyOf rejects null elements and detaches this list from any later change the
        // caller makes to theirs.
        this.packs = List.copyOf(packs);
        this.selected = new LinkedHashSet<>(selected);
        // Required packs are forced into the selection whatever the caller passed, so they are
        // always part of what apply receives.
        this.selected.addAll(packs.stream().filter(ServerPackInfo::required).map(ServerPackInfo::id).toList());
        this.visiblePacks = this.packs;
        this.apply = apply;
        this.joiningServer = joiningServer;
    }

    @Override
    protected void init() {
        // Clamps the width to 180..520 and keeps a 20 px margin each side when there is room; for
        // example, a screen width of 400 gives 360 with left = 20, and a width of 1000 gives 520.
        int listWidth = Math.min(520, Math.max(180, this.width - 40));
        int left = this.width / 2 - listWidth / 2;
        int selectAllSize = 20;
        // The search box ends 4 px before the 20 px select-all square that sits at the right end
        // of the same row.
        this.search = new EditBox(this.font, left, 24, listWidth - selectAllSize - 4, 20,
                Component.translatable("combinedresourceloader.server_packs.search"));
        this.search.setHint(Component.translatable("combinedresourceloader.server_packs.search"));
        // Every edit re-filters the catalog and rebuilds all rows.
        this.search.setResponder(value -> this.refreshList());
        this.addRenderableWidget(this.search);
        this.selectAllButton = Button.builder(Component.empty(), ignored -> this.toggleSelectAllVisible())
                .bounds(left + listWidth - selectAllSize, 24, selectAllSize, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.server_packs.select_all.tooltip")))
                .build();
        this.addRenderableWidget(this.selectAllButton);

        int listTop = 48;
        // The list runs from y = 48 to 64 px above the bottom, where the status text, progress bar
        // and buttons sit, and is never shorter than 40 px.
        int listHeight = Math.max(40, this.height - listTop - 64);
        this.list = new PackList(this.minecraft, listWidth, listHeight, listTop);
        // The constructor takes no x position, so this call places the list at the computed left
        // edge.
        this.list.updateSizeAndPosition(listWidth, listHeight, left, listTop);
        this.addRenderableWidget(this.list);

        int gap = 6;
        // Three equal buttons share the list width; for example, with listWidth 360 each is (360 -
        // 12) / 3 = 116, and the group is 116 * 3 + 12 = 360 wide, centred.
        int buttonWidth = Math.min(150, Math.max(64, (listWidth - gap * 2) / 3));
        int groupWidth = buttonWidth * 3 + gap * 2;
        int buttonLeft = this.width / 2 - groupWidth / 2;
        this.applyButton = Button.builder(this.applyMessage(), ignored -> this.apply.accept(this.selectedInCatalogOrder()))
                .bounds(buttonLeft, this.height - 26, buttonWidth, 20)
                .build();
        this.addRenderableWidget(this.applyButton);
        this.presetButton = Button.builder(Component.translatable("combinedresourceloader.server_packs.save_preset"),
                        ignored -> ClientServerContent.savePackPreset(this.selectedInCatalogOrder()))
                .bounds(buttonLeft + buttonWidth + gap, this.height - 26, buttonWidth, 20)
                .build();
        this.addRenderableWidget(this.presetButton);
        this.exitButton = Button.builder(this.joiningServer ? CommonComponents.GUI_CANCEL : CommonComponents.GUI_DONE,
                        ignored -> this.exit())
                .bounds(buttonLeft + (buttonWidth + gap) * 2, this.height - 26, buttonWidth, 20)
                .build();
        this.addRenderableWidget(this.exitButton);
        // Fills the rows through the same filter the search box uses, so visiblePacks and the list
        // agree from the start.
        this.refreshList();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        String status = ClientServerContent.status();
        // Status text is hidden when it is blank or mentions "refresh" in any letter case.
        if (!status.isBlank() && !status.toLowerCase(Locale.ROOT).contains("refresh")) {
            graphics.centeredText(this.font, Component.literal(status), this.width / 2, this.height - 40, 0xFFAAAAAA);
        }
        ClientServerContent.TransferProgress progress = ClientServerContent.transferProgress();
        if (progress.active()) {
            int barWidth = Math.min(310, this.width - 40);
            int barLeft = this.width / 2 - barWidth / 2;
            int barTop = this.height - 50;
            graphics.fill(barLeft, barTop, barLeft + barWidth, barTop + 5, 0xFF202020);
            // Scales the inner width, which excludes the 1 px border on each side; for example,
            // with barWidth 310 and fraction 0.5, (310 - 2) * 0.5 = 154 px are filled.
            int filled = (int) ((barWidth - 2) * progress.fraction());
            graphics.fill(barLeft + 1, barTop + 1, barLeft + 1 + filled, barTop + 4, 0xFF63CC63);
            graphics.outline(barLeft, barTop, barWidth, 5, 0xFFBFBFBF);
        }
        // Null checks cover rendering before init has created the widgets.
        if (this.applyButton != null) {
            this.applyButton.active = !ClientServerContent.isBusy();
            this.applyButton.setMessage(this.applyMessage());
        }
        if (this.search != null) {
            this.search.active = !ClientServerContent.isBusy();
        }
        if (this.presetButton != null) {
            this.presetButton.active = !ClientServerContent.isBusy();
        }
        // When joining, exit stays enabled even while busy, so the player can always cancel.
        if (this.exitButton != null) this.exitButton.active = this.joiningServer || !ClientServerContent.isBusy();
        if (this.selectAllButton != null) {
            this.selectAllButton.active = !ClientServerContent.isBusy();
            int buttonX = this.selectAllButton.getX();
            int buttonY = this.selectAllButton.getY();
            // The select-all button has an empty label, so its state is drawn by hand: a filled
            // square when every visible pack is selected, otherwise an empty outline.
            if (this.allVisibleSelected()) {
                graphics.fill(buttonX + 5, buttonY + 5, buttonX + 15, buttonY + 15, 0xFF6CCB5F);
                graphics.outline(buttonX + 5, buttonY + 5, 10, 10, 0xFF2B6E25);
            } else {
                graphics.outline(buttonX + 5, buttonY + 5, 10, 10, 0xFFBFBFBF);
            }
        }
    }

    @Override
    public void onClose() {
        // Escape while joining leaves the server. Otherwise it returns to the parent only when
        // there is one and nothing is busy; in any other case the key does nothing.
        if (this.joiningServer) ClientServerContent.leaveServer();
        else if (this.parent != null && !ClientServerContent.isBusy()) this.minecraft.setScreenAndShow(this.parent);
    }

    private void exit() {
        // Outside the joining flow, Done applies the selection just like the apply button, and is
        // ignored while busy.
        if (this.joiningServer) ClientServerContent.leaveServer();
        else if (!ClientServerContent.isBusy()) this.apply.accept(this.selectedInCatalogOrder());
    }

    private List<String> selectedInCatalogOrder() {
        // Walks the catalog rather than the set, so ids come out in the server's pack order, and
        // selected ids that are not in the catalog are dropped.
        return this.packs.stream().map(ServerPackInfo::id).filter(this.selected::contains).toList();
    }

    private Component applyMessage() {
        // The apply label switches to the "none" key when nothing is selected.
        return Component.translatable(this.selected.isEmpty()
                ? "combinedresourceloader.server_packs.none"
                : "combinedresourceloader.server_packs.download");
    }

    private void refreshList() {
        // Case-insensitive substring match on title or id; an empty or all-space query shows every
        // pack. search is null when this runs before init.
        String query = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
        this.visiblePacks = this.packs.stream()
                .filter(pack -> query.isEmpty()
                        || pack.title().toLowerCase(Locale.ROOT).contains(query)
                        || pack.id().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        // list is null before init, and init calls this again once the list exists.
        if (this.list != null) this.list.replacePacks(this.visiblePacks);
    }

    private void toggleSelectAllVisible() {
        if (ClientServerContent.isBusy()) return;
        // If any visible pack is unselected, every visible pack is selected; otherwise visible
        // packs are deselected except required ones. Packs hidden by the search keep their state.
        boolean shouldSelectAll = !this.allVisibleSelected();
        for (ServerPackInfo pack : this.visiblePacks) {
            if (shouldSelectAll || pack.required()) this.selected.add(pack.id());
            else this.selected.remove(pack.id());
        }
    }

    private boolean allVisibleSelected() {
        // An empty visible list counts as not all selected, so the square shows empty when the
        // search matches nothing.
        return !this.visiblePacks.isEmpty() && this.visiblePacks.stream().allMatch(pack -> this.selected.contains(pack.id()));
    }

    private final class PackList extends ContainerObjectSelectionList<PackRow> {
        private PackList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ROW_HEIGHT);
            // Starts with the full catalog; init's refreshList replaces these rows right after.
            this.replaceEntries(ServerPackSelectionScreen.this.packs.stream().map(PackRow::new).toList());
        }

        private void replacePacks(List<ServerPackInfo> packs) {
            this.replaceEntries(packs.stream().map(PackRow::new).toList());
            // Resets scrolling so a shorter filtered list is not left scrolled past its end.
            this.setScrollAmount(0.0);
        }

        @Override
        public int getRowWidth() {
            // Rows are 20 px narrower than the list, leaving room for the scrollbar; the minimum
            // of 1 keeps the width positive on tiny lists.
            return Math.max(1, this.width - 20);
        }

        @Override
        protected int scrollBarX() {
            return this.getRight() - this.scrollbarWidth();
        }
    }

    /**
     * One catalog entry. The toggle button is never drawn by the row; it is the row's only child
     * and narratable, carrying focus and the spoken state.
     */
    private final class PackRow extends ContainerObjectSelectionList.Entry<PackRow> {
        private final ServerPackInfo pack;
        private final Button toggle;

        private PackRow(ServerPackInfo pack) {
            this.pack = pack;
            // The placeholder 1x1 bounds are replaced with the row's content area on every draw in
            // extractContent.
            this.toggle = Button.builder(this.rowNarration(), ignored -> this.toggle()).bounds(0, 0, 1, 1).build();
        }

        private void toggle() {
            // Required packs, and any pack while busy, cannot change state.
            if (this.pack.required() || ClientServerContent.isBusy()) return;
            // remove returns false when the id was absent, so this single line flips membership
            // either way.
            if (!ServerPackSelectionScreen.this.selected.remove(this.pack.id())) ServerPackSelectionScreen.this.selected.add(this.pack.id());
            // Updates the narration to the new state.
            this.toggle.setMessage(this.rowNarration());
        }

        private Component rowNarration() {
            // Required takes precedence over the selection state in the spoken text.
            String state = this.pack.required() ? "Required: "
                    : ServerPackSelectionScreen.this.selected.contains(this.pack.id()) ? "Selected: " : "Not selected: ";
            return Component.literal(state + this.pack.title());
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // A left click anywhere in the row toggles it directly. Other cases return false so
            // the list can handle them.
            if (event.button() == 0 && this.isMouseOver(event.x(), event.y()) && !this.pack.required()
                    && !ClientServerContent.isBusy()) {
                this.toggle();
                this.toggle.playDownSound(ServerPackSelectionScreen.this.minecraft.getSoundManager());
                return true;
            }
            return false;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick) {
            int x = this.getContentX();
            int y = this.getContentY();
            int width = this.getContentWidth();
            int height = this.getContentHeight();
            // The hidden button follows the row's current scrolled position each frame, so focus
            // and narration track the visible row.
            this.toggle.setX(x);
            this.toggle.setY(y);
            this.toggle.setWidth(width);
            this.toggle.setHeight(height);
            boolean isSelected = ServerPackSelectionScreen.this.selected.contains(this.pack.id());
            graphics.fill(x, y, x + width, y + height, hovered ? 0xB0252525 : 0x9A101010);
            // Selected rows get a tinted overlay over the background and a filled inner square
            // inside the checkbox outline.
            if (isSelected) {
                graphics.fill(x, y, x + width, y + height, 0x3334B44A);
                graphics.outline(x + 6, y + 14, 12, 12, 0xFF8FE58F);
                graphics.fill(x + 9, y + 17, x + 15, y + 23, 0xFF63CC63);
            } else {
                graphics.outline(x + 6, y + 14, 12, 12, 0xFF888888);
            }
            graphics.text(ServerPackSelectionScreen.this.font, Component.literal(this.pack.title()), x + 26, y + 7, 0xFFFFFFFF);
            String required = this.pack.required()
                    ? Component.translatable("combinedresourceloader.server_packs.required").getString() + "  |  "
                    : "";
            // The detail line has an optional required label, then the size, then the first 12
            // characters of the pack's sha256 string.
            String detail = required + formatSize(this.pack.size()) + "  |  " + this.pack.sha256().substring(0, 12);
            graphics.text(ServerPackSelectionScreen.this.font, Component.literal(detail), x + 26, y + 23,
                    this.pack.required() ? 0xFFFFC45A : 0xFF999999);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // The toggle is the only child, so focus and keyboard input in the row go to it.
            return List.of(this.toggle);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.toggle);
        }
    }

    private static String formatSize(long bytes) {
        // Below 1 MiB the size shows in whole KiB, rounded down with a minimum of 1: 500 bytes
        // gives "1 KiB" and 5000 gives "4 KiB". Larger sizes use MiB with one decimal, so
        // 3,145,728 gives "3.0 MiB"; Locale.ROOT keeps the dot as the decimal separator.
        if (bytes < 1024L * 1024L) return Math.max(1L, bytes / 1024L) + " KiB";
        return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0);
    }
}
