/*
 * Lets the player pick server packs from a fixed list and request their deletion after a
 * confirmation. The pack list is copied once, and a search box filters it into visiblePacks, which
 * PackList rebuilds as rows. The set of selected ids lives outside that filtering, so packs hidden
 * by a search stay selected. Rows and the select-all button only change that set, and each frame
 * reads it to draw the checkboxes and to enable the delete button. Confirming returns to the
 * parent screen first and then passes the selected ids to ClientServerContent.deleteServerPacks.
 */
package com.solvara.client;

import com.solvara.network.ServerPackInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class ServerPackDeletionScreen extends Screen {
    private static final int ROW_HEIGHT = 36;

    private final Screen parent;
    private final List<ServerPackInfo> packs;
    /**
     * Pack ids chosen for deletion; it keeps ids of packs the current search hides, since only row
     * and select-all clicks change it.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Starts as the full list, so allVisibleSelected works before init; each refreshList replaces
     * it.
     */
    private List<ServerPackInfo> visiblePacks;
    private PackList list;
    private EditBox search;
    private Button selectAllButton;
    private Button deleteButton;

    ServerPackDeletionScreen(Screen parent, List<ServerPackInfo> packs) {
        super(Component.translatable("combinedresourceloader.upload_packs.delete_title"));
        this.parent = parent;
        // Immutable snapshot, so later changes to the caller's list do not affect this screen.
        this.packs = List.copyOf(packs);
        this.visiblePacks = this.packs;
    }

    @Override
    protected void init() {
        // Width is clamped to 180..560 and leaves a 20px margin each side when there is room: a
        // screen 400 wide gives 360, and one 1000 wide gives 560.
        int contentWidth = Math.min(560, Math.max(180, this.width - 40));
        int left = this.width / 2 - contentWidth / 2;
        final int selectAllWidth = 20;
        this.search = new EditBox(this.font, left, 28, contentWidth - selectAllWidth - 4, 20,
                Component.translatable("combinedresourceloader.server_packs.search"));
        this.search.setHint(Component.translatable("combinedresourceloader.server_packs.search"));
        // Every edit re-filters the list, which also scrolls it back to the top.
        this.search.setResponder(value -> refreshList());
        this.addRenderableWidget(this.search);
        this.selectAllButton = Button.builder(Component.empty(), button -> toggleSelectAll())
                .bounds(left + contentWidth - selectAllWidth, 28, selectAllWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.upload_packs.delete_select_all")))
                .build();
        this.addRenderableWidget(this.selectAllButton);
        final int listTop = 52;
        // The list runs from y 52 down to 34px above the bottom, for the buttons, and is at least
        // 40 tall: a screen 240 high gives 154.
        int listHeight = Math.max(40, this.height - listTop - 34);
        this.list = new PackList(this.minecraft, contentWidth, listHeight, listTop);
        // The constructor takes no x, so this call is what moves the list to the centred column.
        this.list.updateSizeAndPosition(contentWidth, listHeight, left, listTop);
        this.addRenderableWidget(this.list);
        this.deleteButton = Button.builder(Component.translatable("combinedresourceloader.delete_pack.button"),
                button -> confirmDelete()).bounds(this.width / 2 - 155, this.height - 26, 150, 20).build();
        this.addRenderableWidget(this.deleteButton);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                button -> this.minecraft.setScreenAndShow(this.parent)).bounds(this.width / 2 + 5, this.height - 26, 150, 20).build());
        // Fills the rows now that both search and list exist; the null checks in refreshList cover
        // any call made before this point.
        refreshList();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 10, -1);
        // Recomputed every frame, because the selection and the busy flag change without any
        // callback reaching this screen.
        this.deleteButton.active = !this.selected.isEmpty() && !ClientServerContent.isBusy();
        int x = this.selectAllButton.getX();
        int y = this.selectAllButton.getY();
        // The select-all button draws its own checkbox over an empty label.
        if (allVisibleSelected()) {
            // The 10x10 box sits 5px inside the 20x20 button, so it is centred.
            graphics.fill(x + 5, y + 5, x + 15, y + 15, 0xFF6CCB5F);
            graphics.outline(x + 5, y + 5, 10, 10, 0xFF2B6E25);
        } else {
            graphics.outline(x + 5, y + 5, 10, 10, 0xFFBFBFBF);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(this.parent);
    }

    private void confirmDelete() {
        if (this.selected.isEmpty()) {
            return;
        }
        this.minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            // Either answer goes back to the parent; deletion is requested only on confirm, after
            // that switch.
            this.minecraft.setScreenAndShow(this.parent);
            if (confirmed) {
                // Walks the catalog rather than the set, so ids are passed in catalog order, not
                // in click order.
                ClientServerContent.deleteServerPacks(this.packs.stream()
                        .map(ServerPackInfo::id)
                        .filter(this.selected::contains)
                        .toList());
            }
        }, Component.translatable("combinedresourceloader.upload_packs.delete_confirm_title"),
                Component.translatable("combinedresourceloader.upload_packs.delete_confirm_message")));
    }

    private void refreshList() {
        // Before init there is no search box, so the query is empty and every pack matches.
        // Matching is trimmed and case-insensitive on title or id: " Foo " matches the title "My
        // foo pack".
        String query = this.search == null ? "" : this.search.getValue().trim().toLowerCase(Locale.ROOT);
        this.visiblePacks = this.packs.stream()
                .filter(pack -> query.isEmpty() || pack.title().toLowerCase(Locale.ROOT).contains(query)
                        || pack.id().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        if (this.list != null) {
            this.list.replacePacks(this.visiblePacks);
        }
    }

    private void toggleSelectAll() {
        // If every visible pack is already selected, only those are deselected; otherwise all
        // visible ones are added. Selections hidden by the search are untouched either way.
        boolean clear = allVisibleSelected();
        for (ServerPackInfo pack : this.visiblePacks) {
            if (clear) {
                this.selected.remove(pack.id());
            } else {
                this.selected.add(pack.id());
            }
        }
    }

    private boolean allVisibleSelected() {
        // An empty filtered list counts as not all selected, so the checkbox stays blank and a
        // click on it changes nothing.
        return !this.visiblePacks.isEmpty() && this.visiblePacks.stream().allMatch(pack -> this.selected.contains(pack.id()));
    }

    private final class PackList extends ContainerObjectSelectionList<PackRow> {
        private PackList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, ROW_HEIGHT);
        }

        private void replacePacks(List<ServerPackInfo> packs) {
            // Rows are rebuilt from scratch; the scroll resets so a shorter result is not left
            // scrolled past its end.
            this.replaceEntries(packs.stream().map(PackRow::new).toList());
            this.setScrollAmount(0.0D);
        }

        @Override
        public int getRowWidth() {
            // Rows are 20px narrower than the list, with at least 1px so a tiny list never gets a
            // zero or negative width.
            return Math.max(1, this.width - 20);
        }

        @Override
        protected int scrollBarX() {
            // Puts the scrollbar flush against the list's right edge.
            return this.getRight() - this.scrollbarWidth();
        }
    }

    private final class PackRow extends ContainerObjectSelectionList.Entry<PackRow> {
        private final ServerPackInfo pack;
        /**
         * Created at 1x1 and resized in extractContent every frame. It serves as the row's child
         * for focus and narration, and pressing it also toggles the selection.
         */
        private final Button toggleButton;

        private PackRow(ServerPackInfo pack) {
            this.pack = pack;
            this.toggleButton = Button.builder(Component.literal(pack.title()), button -> toggleSelection())
                            .bounds(0, 0, 1, 1)
                            .build();
        }

        private void toggleSelection() {
            // The return value of remove tells whether the id was present, so one call both tests
            // and clears it, and add runs only when it was absent.
            if (!ServerPackDeletionScreen.this.selected.remove(this.pack.id())) {
                ServerPackDeletionScreen.this.selected.add(this.pack.id());
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Half-open bounds: a click at x equal to contentX + contentWidth is outside the row.
            boolean insideRow = event.x() >= this.getContentX() && event.x() < this.getContentX() + this.getContentWidth()
                    && event.y() >= this.getContentY() && event.y() < this.getContentY() + this.getContentHeight();
            // Only the primary button (0) toggles; other buttons and clicks outside the content
            // area are not consumed.
            if (event.button() != 0 || !insideRow) {
                return false;
            }
            toggleSelection();
            this.toggleButton.playDownSound(ServerPackDeletionScreen.this.minecraft.getSoundManager());
            // The superclass is not called, so this click is not passed on to toggleButton, and
            // the selection toggles only once.
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = this.getContentX();
            int y = this.getContentY();
            int rowWidth = this.getContentWidth();
            int rowHeight = this.getContentHeight();
            // Keeps the child button aligned with the row as it scrolls, since rows have no fixed
            // position.
            this.toggleButton.setPosition(x, y);
            this.toggleButton.setWidth(rowWidth);
            this.toggleButton.setHeight(rowHeight);
            graphics.fill(x, y, x + rowWidth, y + rowHeight, hovered ? 0xB0252525 : 0x9A101010);
            graphics.text(ServerPackDeletionScreen.this.font, Component.literal(this.pack.title()), x + 8, y + 7, 0xFFFFFFFF);
            graphics.text(ServerPackDeletionScreen.this.font, Component.literal(this.pack.id()), x + 8, y + 20, 0xFF999999);
            // A 12px checkbox placed 10px in from the right edge and 10px down, clear of the title
            // and id text at x + 8.
            int boxX = x + rowWidth - 22;
            int boxY = y + 10;
            if (ServerPackDeletionScreen.this.selected.contains(this.pack.id())) {
                graphics.fill(boxX, boxY, boxX + 12, boxY + 12, 0xFFCC5555);
                graphics.outline(boxX, boxY, 12, 12, 0xFF7A2222);
            } else {
                graphics.outline(boxX, boxY, 12, 12, 0xFFBFBFBF);
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.toggleButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.toggleButton);
        }
    }
}
