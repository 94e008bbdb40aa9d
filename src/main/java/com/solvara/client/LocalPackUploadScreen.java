/*
 * A Minecraft client screen where the player picks local resource packs and sends them to the
 * server, either as an admin upload or as a suggestion. The constructor keeps only packs for which
 * LocalPackDeletion.deletablePath returns a path, sorted by title. The search box narrows them
 * through refreshLists, and picks are kept by pack id. In admin mode a second column lists the
 * server's packs from ClientServerContent; there they can be marked for deletion, switched between
 * a local and a URL source, or added by typing a URL and pressing Enter. The extracting and
 * awaitingServerAction flags block new actions while archives are rebuilt off-thread or a server
 * reply is pending; serverActionCompleted clears the wait, and refreshFromServer reloads the
 * server list.
 */
package com.solvara.client;

import com.solvara.network.CrlNetworkPayloads;
import com.solvara.network.ServerPackInfo;
import com.solvara.resource.ResourcePackUrl;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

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
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;

import org.lwjgl.glfw.GLFW;

/**
 * Used in two modes chosen by purpose: ADMIN_UPLOAD shows two columns and extra buttons, any other
 * purpose shows only the local list.
 */
final class LocalPackUploadScreen extends Screen {

    /**
     * Also used as the vertical offset from the search row to the top of the lists in init.
     */
    private static final int LOCAL_ROW_HEIGHT = 38;
    /**
     * Taller than local rows to make room for the source buttons drawn at content y + 29.
     */
    private static final int SERVER_ROW_HEIGHT = 52;
    private static final int GAP = 6;

    private final Screen parent;
    private final CrlNetworkPayloads.UploadPurpose purpose;
    /**
     * Fixed at construction; later refreshes only filter this list into visiblePacks and never
     * reload it.
     */
    private final List<Pack> packs;
    /**
     * Holds pack ids, capped at CrlNetworkPayloads.MAX_UPLOAD_PACKS by toggle and toggleSelectAll.
     * Ids stay selected while hidden by the search filter.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Ids of server packs marked for deletion. It has no cap and is pruned by
     * refreshServerPackData.
     */
    private final Set<String> selectedServerPacks = new LinkedHashSet<>();
    private List<Pack> visiblePacks;
    private List<ServerPackInfo> serverPacks = List.of();
    private List<ServerPackInfo> visibleServerPacks = List.of();
    private EditBox search;
    private PackList list;
    private ServerPackList serverList;
    private Button selectAllButton;
    private Button suggestedPacksButton;
    private Button doneButton;
    private Button deleteServerPacksButton;
    /**
     * True from the start of submit until the background rebuild finishes on the client thread.
     */
    private boolean extracting;
    /**
     * True from sending a server request until serverActionCompleted runs. While it is set,
     * onClose and most actions do nothing.
     */
    private boolean awaitingServerAction;
    /**
     * An empty string means no error line is drawn.
     */
    private String failure = "";
    /**
     * Layout values set by init and read by extractRenderState to centre the column headings.
     */
    private int localListLeft;
    private int serverListLeft;
    private int columnWidth;
    private int listTop;

    LocalPackUploadScreen(Screen parent, CrlNetworkPayloads.UploadPurpose purpose) {
        super(Component.translatable(purpose == CrlNetworkPayloads.UploadPurpose.ADMIN_UPLOAD
                ? "combinedresourceloader.upload_packs.title"
                : "combinedresourceloader.suggest_packs.title"));
        this.parent = parent;
        this.purpose = purpose;
        // Each pack is tested against the client's resource pack directory, and only those with a
        // non-null deletable path are kept. The sort ignores case, so "alpha" comes before "Beta".
        this.packs = Minecraft.getInstance().getResourcePackRepository().getAvailablePacks().stream()
                .filter(pack -> LocalPackDeletion.deletablePath(pack, Minecraft.getInstance().getResourcePackDirectory()) != null)
                .sorted(Comparator.comparing(pack -> pack.getTitle().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        this.visiblePacks = packs;
        // Loads serverPacks before init runs. In suggestion mode this leaves it empty.
        refreshServerPackData();
    }

    @Override
    protected void init() {
        boolean admin = isAdminUpload();
        // Example: width 1000 in admin mode gives min(900, max(240, 976)) = 900. A very narrow
        // window still gets 240, which can be wider than the screen.
        int contentWidth = Math.min(admin ? 900 : 620, Math.max(240, width - 24));
        int left = width / 2 - contentWidth / 2;
        int top = 26;
        int selectAllWidth = 20;
        // Admin only. For contentWidth 900, 900/5 = 180 is clamped to 140; for 400, 80 is raised
        // to 95. In suggestion mode it is 0 and takes no space.
        int suggestedWidth = admin ? Math.min(140, Math.max(95, contentWidth / 5)) : 0;
        int searchLeft = left + selectAllWidth + GAP;
        // With contentWidth 900 and suggestedWidth 140 this is 900 - 20 - 6 - 146 = 728 px.
        int searchWidth = contentWidth - selectAllWidth - GAP - (suggestedWidth == 0 ? 0 : suggestedWidth + GAP);

        selectAllButton = Button.builder(Component.empty(), ignored -> toggleSelectAll())
                .bounds(left, top, selectAllWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("combinedresourceloader.local_packs.select_all.tooltip")))
                .build();
        addRenderableWidget(selectAllButton);

        Component searchLabel = Component.translatable(admin
                ? "combinedresourceloader.upload_packs.search_or_url"
                : "combinedresourceloader.local_packs.search");
        search = new EditBox(font, searchLeft, top, Math.max(60, searchWidth), 20, searchLabel);
        search.setHint(searchLabel);
        // Allows up to 2048 characters, so a URL typed into the admin search box is limited to
        // that length.
        search.setMaxLength(2048);
        // Each edit refilters both lists, and replacePacks scrolls them back to the top.
        search.setResponder(ignored -> refreshLists());
        addRenderableWidget(search);

        if (admin) {
            suggestedPacksButton = Button.builder(Component.translatable("combinedresourceloader.suggested_packs.button"),
                            ignored -> minecraft.setScreenAndShow(new SuggestedPacksScreen(this)))
                    .bounds(left + contentWidth - suggestedWidth, top, suggestedWidth, 20).build();
            addRenderableWidget(suggestedPacksButton);
            // The list starts at 26 + 38 = 64, which leaves room for the column headings drawn at
            // listTop - 11.
            listTop = top + LOCAL_ROW_HEIGHT;
            // For contentWidth 900: (900 - 6) / 2 = 447 for the local column. The server column
            // gets the remainder, 900 - 447 - 6 = 447.
            columnWidth = Math.max(100, (contentWidth - GAP) / 2);
            localListLeft = left;
            serverListLeft = left + columnWidth + GAP;
            // Keeps at least 40 px of list and reserves 36 px at the bottom for the footer buttons
            // at height - 26.
            int listHeight = Math.max(40, height - listTop - 36);
            // The constructor only takes y, so updateSizeAndPosition is needed to place the list
            // at the column's x.
            list = new PackList(minecraft, columnWidth, listHeight, listTop);
            list.updateSizeAndPosition(columnWidth, listHeight, localListLeft, listTop);
            addRenderableWidget(list);
            serverList = new ServerPackList(minecraft, contentWidth - columnWidth - GAP, listHeight, listTop);
            serverList.updateSizeAndPosition(contentWidth - columnWidth - GAP, listHeight, serverListLeft, listTop);
            addRenderableWidget(serverList);
        } else {
            // With no headings to draw, the list starts 12 px higher, at 52.
            listTop = top + LOCAL_ROW_HEIGHT - 12;
            columnWidth = contentWidth;
            localListLeft = left;
            int listHeight = Math.max(40, height - listTop - 36);
            list = new PackList(minecraft, contentWidth, listHeight, listTop);
            list.updateSizeAndPosition(contentWidth, listHeight, left, listTop);
            addRenderableWidget(list);
        }

        int footerButtons = admin ? 3 : 2;
        // Each footer button is between 70 and 150 px wide. Example: admin with 900 gives (900 -
        // 12) / 3 = 296, clamped to 150.
        int footerWidth = Math.min(150, Math.max(70, (contentWidth - GAP * (footerButtons - 1)) / footerButtons));
        // Centres the whole row: three 150 px buttons with two 6 px gaps are 462 px wide, so the
        // row starts at width/2 - 231.
        int footerLeft = width / 2 - (footerWidth * footerButtons + GAP * (footerButtons - 1)) / 2;
        doneButton = Button.builder(admin
                        ? Component.translatable("combinedresourceloader.upload_packs.upload_selected")
                        : CommonComponents.GUI_DONE,
                ignored -> submit()).bounds(footerLeft, height - 26, footerWidth, 20).build();
        addRenderableWidget(doneButton);
        int secondaryX = footerLeft + footerWidth + GAP;
        if (admin) {
            deleteServerPacksButton = Button.builder(Component.translatable("combinedresourceloader.delete_pack.button"),
                            ignored -> confirmDeleteServerPacks())
                    .bounds(secondaryX, height - 26, footerWidth, 20).build();
            addRenderableWidget(deleteServerPacksButton);
            secondaryX += footerWidth + GAP;
        }
        // In suggestion mode the last button reverts the suggestion before leaving; otherwise it
        // is a plain Back.
        Component secondary = purpose == CrlNetworkPayloads.UploadPurpose.SUGGESTION
                ? Component.translatable("combinedresourceloader.suggest_packs.revert")
                : CommonComponents.GUI_BACK;
        addRenderableWidget(Button.builder(secondary, ignored -> secondaryAction()).bounds(secondaryX, height - 26, footerWidth, 20).build());

        // Fills the freshly built lists, then sets the button states.
        refreshLists();
        refreshButtons();
        setInitialFocus(search);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 8, -1);
        if (isAdminUpload() && list != null && serverList != null) {
            graphics.centeredText(font, Component.translatable("combinedresourceloader.upload_packs.local_column"),
                    localListLeft + columnWidth / 2, listTop - 11, -1);
            graphics.centeredText(font, Component.translatable("combinedresourceloader.upload_packs.server_column"),
                    serverListLeft + serverList.getWidth() / 2, listTop - 11, -1);
        }
        if (!failure.isEmpty()) {
            // The error text is cut to fit the screen width minus a 24 px margin, with a 40 px
            // minimum.
            graphics.centeredText(font, Component.literal(font.plainSubstrByWidth(failure, Math.max(40, width - 24))),
                    width / 2, height - 38, 0xFFFF7777);
        }
        if (selectAllButton != null) {
            int x = selectAllButton.getX() + 5;
            int y = selectAllButton.getY() + 5;
            // The box shows as filled under the same rule toggleSelectAll uses to decide between
            // clearing and selecting, so it predicts what the next click will do.
            if (!visiblePacks.isEmpty() && visiblePacks.stream().allMatch(pack -> selected.contains(pack.getId()))) {
                graphics.fill(x, y, x + 10, y + 10, 0xFF6CCB5F);
            } else {
                graphics.outline(x, y, 10, 10, 0xFFBFBFBF);
            }
        }
        refreshButtons();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only in admin mode with the search box focused does Enter register the typed value as a
        // URL, and only if it looks like one. The key is consumed in that case; every other case
        // falls through to default handling.
        if (isAdminUpload() && getFocused() == search
                && (event.input() == GLFW.GLFW_KEY_ENTER || event.input() == GLFW.GLFW_KEY_KP_ENTER)) {
            String value = search.getValue().trim();
            if (ResourcePackUrl.looksLikeUrl(value)) {
                registerUrl(value);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing is ignored while a rebuild or server request is pending, so the screen stays
        // open until the flags clear.
        if (!extracting && !awaitingServerAction) {
            minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Reloads the server snapshot, drops deletion picks that no longer exist, and refilters both
     * lists.
     */
    void refreshFromServer() {
        refreshServerPackData();
        refreshLists();
        refreshButtons();
    }

    /**
     * Ends the wait started by registerUrl, switchPackSource, confirmDeleteServerPacks or an admin
     * submit.
     */
    void serverActionCompleted(boolean success, String message) {
        awaitingServerAction = false;
        if (success) {
            failure = "";
            // After a success the URL is cleared, so pressing Enter again does not register it a
            // second time.
            if (search != null && ResourcePackUrl.looksLikeUrl(search.getValue())) {
                search.setValue("");
            }
        } else {
            // A null message falls back to a fixed text, so a failure always shows a non-empty
            // line.
            failure = message == null ? "The server rejected the request." : message;
        }
        refreshButtons();
    }

    private boolean isAdminUpload() {
        return purpose == CrlNetworkPayloads.UploadPurpose.ADMIN_UPLOAD;
    }

    private void refreshServerPackData() {
        // Only the admin view shows server packs; in suggestion mode the list stays empty.
        this.serverPacks = isAdminUpload()
                ? ClientServerContent.packs().stream()
                    .sorted(Comparator.comparing(ServerPackInfo::title, String.CASE_INSENSITIVE_ORDER))
                    .toList()
                : List.of();
        // Keep only IDs that the newest server snapshot still contains, preventing stale deletions.
        Set<String> ids = serverPacks.stream().map(ServerPackInfo::id).collect(Collectors.toSet());
        selectedServerPacks.retainAll(ids);
    }

    private void registerUrl(String value) {
        // Does nothing while any action is pending, including one that ClientServerContent reports
        // as busy.
        if (extracting || awaitingServerAction || ClientServerContent.isBusy()) return;
        try {
            // Parse errors arrive as IllegalArgumentException, and their message becomes the error
            // line. The wait flag is only set after parsing succeeds.
            URI uri = ResourcePackUrl.parse(value);
            failure = "";
            awaitingServerAction = true;
            refreshButtons();
            // toASCIIString sends the URI with any non-ASCII characters percent-encoded.
            ClientServerContent.registerServerPackUrl(uri.toASCIIString());
        } catch (IllegalArgumentException exception) {
            failure = exception.getMessage();
        }
    }

    private void switchPackSource(ServerPackInfo pack, boolean useUrl) {
        // Only URL-backed packs have a second source to switch to. useUrl true selects the URL and
        // false selects the local copy.
        if (extracting || awaitingServerAction || ClientServerContent.isBusy() || !pack.urlBacked()) return;
        failure = "";
        awaitingServerAction = true;
        refreshButtons();
        ClientServerContent.setServerPackSource(pack.id(), useUrl);
    }

    private void secondaryAction() {
        if (extracting || awaitingServerAction) return;
        // A revert is sent only in suggestion mode and only when a player exists. The screen is
        // left either way.
        if (purpose == CrlNetworkPayloads.UploadPurpose.SUGGESTION && minecraft.player != null) {
            ClientServerContent.suggestionCommand(CrlNetworkPayloads.SuggestionAction.REVERT, minecraft.player.getUUID());
        }
        minecraft.setScreenAndShow(parent);
    }

    /**
     * Rebuilds each chosen pack into an upload payload on a background thread, then finishes on
     * the client thread through minecraft.execute.
     */
    private void submit() {
        if (extracting || awaitingServerAction || selected.isEmpty()) return;
        // Uploads follow the title order of packs, not the order in which packs were clicked.
        List<Pack> chosen = packs.stream().filter(pack -> selected.contains(pack.getId())).toList();
        extracting = true;
        failure = "";
        refreshButtons();
        CompletableFuture.supplyAsync(() -> {
            try {
                List<CrlNetworkPayloads.ImagePackUpload> uploads = new ArrayList<>();
                // The upload policy is read on the worker thread for each pack. Any IOException
                // aborts the whole batch.
                for (Pack pack : chosen) uploads.add(ClientImagePackArchive.rebuild(pack, ClientServerContent.uploadPolicy()));
                return List.copyOf(uploads);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }).whenComplete((uploads, error) -> minecraft.execute(() -> {
            extracting = false;
            if (error != null) {
                // supplyAsync wraps failures in CompletionException, so the cause is unwrapped.
                // Example: an IOException("disk full") shows "disk full"; an exception with no
                // message shows its simple class name.
                Throwable cause = error.getCause() == null ? error : error.getCause();
                failure = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
                refreshButtons();
                return;
            }
            // Admin stays on the screen and waits for serverActionCompleted; a suggestion returns
            // to the parent at once. Both happen before sending, so a request that fails before it
            // is sent ends the wait.
            if (isAdminUpload()) {
                // Only the admin path clears the picks, because a suggestion leaves this screen
                // anyway.
                selected.clear();
                awaitingServerAction = true;
                refreshLists();
                refreshButtons();
            } else {
                minecraft.setScreenAndShow(parent);
            }
            ClientServerContent.submitImagePacks(purpose, uploads);
        }));
    }

    private void confirmDeleteServerPacks() {
        // Requires at least one marked server pack and no pending action.
        if (selectedServerPacks.isEmpty() || extracting || awaitingServerAction || ClientServerContent.isBusy()) return;
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            // Returns to this screen whether or not the user confirmed.
            minecraft.setScreenAndShow(this);
            if (!confirmed) return;
            // Copied before clearing, because the clear would otherwise empty the list that is
            // sent.
            List<String> ids = List.copyOf(selectedServerPacks);
            selectedServerPacks.clear();
            awaitingServerAction = true;
            failure = "";
            ClientServerContent.deleteServerPacks(ids);
            refreshButtons();
        }, Component.translatable("combinedresourceloader.upload_packs.delete_confirm_title"),
                Component.translatable("combinedresourceloader.upload_packs.delete_confirm_message")));
    }

    /**
     * Matching ignores case after trimming. Example: the query "stone" matches a pack titled
     * "Stone Textures". In admin mode a URL-like query shows every pack in both columns instead of
     * filtering them.
     */
    private void refreshLists() {
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        boolean urlQuery = isAdminUpload() && ResourcePackUrl.looksLikeUrl(query);
        visiblePacks = packs.stream().filter(pack -> urlQuery || query.isEmpty()
                || pack.getTitle().getString().toLowerCase(Locale.ROOT).contains(query)
                || pack.getId().toLowerCase(Locale.ROOT).contains(query)).toList();
        visibleServerPacks = serverPacks.stream().filter(pack -> urlQuery || query.isEmpty()
                || pack.title().toLowerCase(Locale.ROOT).contains(query)
                || pack.id().toLowerCase(Locale.ROOT).contains(query)
                || pack.sourceUrl().toLowerCase(Locale.ROOT).contains(query)).toList();
        if (list != null) list.replacePacks(visiblePacks);
        if (serverList != null) serverList.replacePacks(visibleServerPacks);
    }

    /**
     * If every visible pack is already picked, only the visible ones are unpicked and hidden picks
     * stay. Otherwise visible ids are added in order until the cap is reached, and the remaining
     * packs stay unpicked.
     */
    private void toggleSelectAll() {
        boolean clear = !visiblePacks.isEmpty() && visiblePacks.stream().allMatch(pack -> selected.contains(pack.getId()));
        if (!clear) {
            for (Pack pack : visiblePacks) {
                if (selected.size() >= CrlNetworkPayloads.MAX_UPLOAD_PACKS) break;
                selected.add(pack.getId());
            }
        } else {
            visiblePacks.forEach(pack -> selected.remove(pack.getId()));
        }
        refreshButtons();
    }

    private void toggle(Pack pack) {
        // remove returns true when the pack was picked, which unpicks it. Otherwise the pack is
        // added only below the cap, so at the cap a click on an unpicked pack changes nothing.
        if (!selected.remove(pack.getId()) && selected.size() < CrlNetworkPayloads.MAX_UPLOAD_PACKS) selected.add(pack.getId());
        refreshButtons();
    }

    private void toggleServerPack(ServerPackInfo pack) {
        // Server packs have no limit on how many can be marked.
        if (!selectedServerPacks.remove(pack.id())) selectedServerPacks.add(pack.id());
        refreshButtons();
    }

    private void refreshButtons() {
        // The null checks let this run before init has built the widgets, for example from
        // refreshFromServer.
        boolean idle = !extracting && !awaitingServerAction && !ClientServerContent.isBusy();
        if (doneButton != null) doneButton.active = idle && !selected.isEmpty();
        if (deleteServerPacksButton != null) {
            deleteServerPacksButton.active = idle && !selectedServerPacks.isEmpty();
        }
        if (suggestedPacksButton != null) suggestedPacksButton.active = idle;
        // Select-all stays inactive when the filter shows nothing.
        if (selectAllButton != null) selectAllButton.active = idle && !visiblePacks.isEmpty();
        if (search != null) search.active = idle;
    }

    /**
     * The local column. Each row is a PackRow that toggles its pack in selected.
     */
    private final class PackList extends ContainerObjectSelectionList<PackRow> {

        private PackList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, LOCAL_ROW_HEIGHT);
        }

        private void replacePacks(List<Pack> packs) {
            // Builds new rows on every call; rows keep only the pack and read the selection while
            // drawing.
            replaceEntries(packs.stream().map(PackRow::new).toList());
            setScrollAmount(0.0D);
        }

        @Override
        public int getRowWidth() {
            // Rows are 20 px narrower than the list, with a minimum of 1.
            return Math.max(1, width - 20);
        }

        @Override
        protected int scrollBarX() {
            // Places the scrollbar flush with the list's right edge.
            return getRight() - scrollbarWidth();
        }
    }

    /**
     * Draws one local pack with its title, id and check box. clickTarget is a 1x1 button that
     * extractContent never draws; it serves as the focusable and narratable child, its press
     * toggles the pack, and it plays the click sound.
     */
    private final class PackRow extends ContainerObjectSelectionList.Entry<PackRow> {

        private final Pack pack;
        private final Button clickTarget;

        private PackRow(Pack pack) {
            this.pack = pack;
            this.clickTarget = Button.builder(pack.getTitle(), ignored -> LocalPackUploadScreen.this.toggle(pack))
                    .bounds(0, 0, 1, 1).build();
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Only a left click inside the row counts, and only while neither of the screen's
            // flags is set.
            if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT || !isMouseOver(event.x(), event.y())
                    || LocalPackUploadScreen.this.extracting || LocalPackUploadScreen.this.awaitingServerAction) return false;
            LocalPackUploadScreen.this.toggle(pack);
            clickTarget.playDownSound(LocalPackUploadScreen.this.minecraft.getSoundManager());
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getContentX();
            int y = getContentY();
            int rowWidth = getContentWidth();
            graphics.fill(x, y, x + rowWidth, y + getContentHeight(), hovered ? 0xB0252525 : 0x9A101010);
            // Leaves 38 px on the right for the 12 px check box drawn at rowWidth - 22.
            int textWidth = Math.max(20, rowWidth - 38);
            graphics.text(font, Component.literal(font.plainSubstrByWidth(pack.getTitle().getString(), textWidth)), x + 8, y + 7, -1);
            graphics.text(font, Component.literal(font.plainSubstrByWidth(pack.getId(), textWidth)), x + 8, y + 21, 0xFF999999);
            int boxX = x + rowWidth - 22;
            int boxY = y + 12;
            if (selected.contains(pack.getId())) graphics.fill(boxX, boxY, boxX + 12, boxY + 12, 0xFF6CCB5F);
            else graphics.outline(boxX, boxY, 12, 12, 0xFFBFBFBF);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(clickTarget);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(clickTarget);
        }
    }

    /**
     * The server column, built like PackList but with taller rows.
     */
    private final class ServerPackList extends ContainerObjectSelectionList<ServerPackRow> {

        private ServerPackList(Minecraft minecraft, int width, int height, int y) {
            super(minecraft, width, height, y, SERVER_ROW_HEIGHT);
        }

        private void replacePacks(List<ServerPackInfo> packs) {
            replaceEntries(packs.stream().map(ServerPackRow::new).toList());
            setScrollAmount(0.0D);
        }

        @Override
        public int getRowWidth() {
            return Math.max(1, width - 20);
        }

        @Override
        protected int scrollBarX() {
            return getRight() - scrollbarWidth();
        }
    }

    /**
     * Draws one server pack. Only URL-backed packs get the local and URL source buttons; otherwise
     * both buttons are null together.
     */
    private final class ServerPackRow extends ContainerObjectSelectionList.Entry<ServerPackRow> {

        private final ServerPackInfo pack;
        private final Button clickTarget;
        private final Button localButton;
        private final Button urlButton;

        private ServerPackRow(ServerPackInfo pack) {
            this.pack = pack;
            this.clickTarget = Button.builder(Component.literal(pack.title()), ignored -> LocalPackUploadScreen.this.toggleServerPack(pack))
                    .bounds(0, 0, 1, 1).build();
            if (pack.urlBacked()) {
                this.localButton = Button.builder(localButtonMessage(),
                        ignored -> LocalPackUploadScreen.this.switchPackSource(pack, false)).bounds(0, 0, 1, 18).build();
                this.urlButton = Button.builder(Component.translatable("combinedresourceloader.upload_packs.use_url"),
                        ignored -> LocalPackUploadScreen.this.switchPackSource(pack, true)).bounds(0, 0, 1, 18).build();
            } else {
                this.localButton = null;
                this.urlButton = null;
            }
        }

        private Component localButtonMessage() {
            // The label reads "use local" when a local copy exists and "download local" when it
            // does not.
            return Component.translatable(pack.localAvailable()
                    ? "combinedresourceloader.upload_packs.use_local"
                    : "combinedresourceloader.upload_packs.download_local");
        }

        /**
         * Rows have no stored position, so the buttons are placed from the current content bounds
         * before every draw and click. Example: content width 427 gives available 415, a local
         * button of (415 - 6) / 2 = 204 and a URL button of 415 - 204 - 6 = 205.
         */
        private void positionButtons() {
            if (localButton == null || urlButton == null) return;
            int x = getContentX() + 6;
            int y = getContentY() + 29;
            int available = Math.max(2, getContentWidth() - 12);
            int buttonWidth = Math.max(1, (available - GAP) / 2);
            localButton.setPosition(x, y);
            localButton.setWidth(buttonWidth);
            urlButton.setPosition(x + buttonWidth + GAP, y);
            urlButton.setWidth(available - buttonWidth - GAP);
            boolean idle = !LocalPackUploadScreen.this.extracting && !LocalPackUploadScreen.this.awaitingServerAction
                    && !ClientServerContent.isBusy();
            // Local is offered when the pack uses its URL or has no local copy; URL is offered
            // only when the pack is not already using it.
            localButton.active = idle && (pack.useUrl() || !pack.localAvailable());
            urlButton.active = idle && !pack.useUrl();
            localButton.setMessage(localButtonMessage());
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Positions the buttons first, so the hit test uses the row's current scroll position.
            positionButtons();
            // The source buttons get the click first, so pressing them does not also mark the pack
            // for deletion.
            if (localButton != null && localButton.mouseClicked(event, doubleClick)) return true;
            if (urlButton != null && urlButton.mouseClicked(event, doubleClick)) return true;
            if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT || !isMouseOver(event.x(), event.y())
                    || LocalPackUploadScreen.this.extracting || LocalPackUploadScreen.this.awaitingServerAction) return false;
            LocalPackUploadScreen.this.toggleServerPack(pack);
            clickTarget.playDownSound(LocalPackUploadScreen.this.minecraft.getSoundManager());
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getContentX();
            int y = getContentY();
            int rowWidth = getContentWidth();
            // Marked packs differ both in background colour and in a filled box.
            boolean selectedForDeletion = LocalPackUploadScreen.this.selectedServerPacks.contains(pack.id());
            graphics.fill(x, y, x + rowWidth, y + getContentHeight(),
                    selectedForDeletion ? 0xB07A2020 : hovered ? 0xB0252525 : 0x9A101010);
            int titleWidth = Math.max(20, rowWidth - 38);
            graphics.text(font, Component.literal(font.plainSubstrByWidth(pack.title(), titleWidth)), x + 7, y + 5, -1);
            // URL-backed packs show their source URL on the second line; other packs show their
            // id.
            String detail = pack.urlBacked() ? pack.sourceUrl() : pack.id();
            graphics.text(font, Component.literal(font.plainSubstrByWidth(detail, titleWidth)), x + 7, y + 17, 0xFF999999);
            int boxX = x + rowWidth - 20;
            int boxY = y + 7;
            if (selectedForDeletion) graphics.fill(boxX, boxY, boxX + 11, boxY + 11, 0xFFCC5555);
            else graphics.outline(boxX, boxY, 11, 11, 0xFFBFBFBF);
            positionButtons();
            // urlButton is never null when localButton is set, since the constructor assigns both
            // together.
            if (localButton != null) {
                localButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
                urlButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // The source buttons are listed only when they exist, so the list never holds null
            // elements.
            return localButton == null ? List.of(clickTarget) : List.of(clickTarget, localButton, urlButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return localButton == null ? List.of(clickTarget) : List.of(clickTarget, localButton, urlButton);
        }
    }
}
