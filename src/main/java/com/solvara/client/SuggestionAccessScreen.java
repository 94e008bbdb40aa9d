/*
 * Lists players, each with a button that toggles their access to suggestions, and adds a footer
 * button that flips the global suggestions switch. Both kinds of button only call
 * ClientServerContent setters and leave their own labels unchanged. The labels change only when
 * refreshFromServer re-reads suggestionsEnabled and suggestionPlayers and rebuilds the rows. The
 * layout sizes follow the screen, and each row repositions its button every frame.
 */
package com.solvara.client;

import com.solvara.network.CrlNetworkPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class SuggestionAccessScreen extends Screen {
    private final Screen parent;
    private PlayerList list;
    private Button suggestionsToggleButton;

    SuggestionAccessScreen(Screen parent) {
        super(Component.translatable("combinedresourceloader.suggestion_access.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Clamps the content width to 220..520 and otherwise leaves a 20 px margin on each side.
        int contentWidth = Math.min(520, Math.max(220, this.width - 40));
        int top = 28;
        // Leaves 34 px below the list for the footer buttons at height - 26.
        int listHeight = Math.max(40, this.height - top - 34);
        this.list = new PlayerList(this.minecraft, contentWidth, listHeight, top);
        this.list.updateSizeAndPosition(contentWidth, listHeight, this.width / 2 - contentWidth / 2, top);
        this.addRenderableWidget(this.list);

        int gap = 6;
        // Two footer buttons share the content width; with 470 px, (470 - 6) / 2 = 232 is capped
        // to 220, and footerLeft then centres the 446 px pair.
        int footerButtonWidth = Math.min(220, Math.max(100, (contentWidth - gap) / 2));
        int footerLeft = this.width / 2 - (footerButtonWidth * 2 + gap) / 2;
        // Sends the opposite of the currently stored switch state; the button text waits for
        // refreshFromServer.
        this.suggestionsToggleButton = Button.builder(this.suggestionsToggleMessage(),
                        button -> ClientServerContent.setSuggestionsEnabled(!ClientServerContent.suggestionsEnabled()))
                .bounds(footerLeft, this.height - 26, footerButtonWidth, 20)
                .build();
        this.addRenderableWidget(this.suggestionsToggleButton);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        button -> this.minecraft.setScreenAndShow(this.parent))
                .bounds(footerLeft + footerButtonWidth + gap, this.height - 26, footerButtonWidth, 20)
                .build());

        this.refreshFromServer();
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

    /**
     * Each widget is checked for null, so calling this before init does nothing harmful.
     */
    void refreshFromServer() {
        if (this.suggestionsToggleButton != null) {
            this.suggestionsToggleButton.setMessage(this.suggestionsToggleMessage());
        }
        if (this.list != null) {
            this.list.replacePlayers(ClientServerContent.suggestionPlayers());
        }
    }

    /**
     * The label names the action a click will take: "ban all" while suggestions are enabled and
     * "allow all" while they are not.
     */
    private Component suggestionsToggleMessage() {
        return Component.translatable(ClientServerContent.suggestionsEnabled()
                ? "combinedresourceloader.suggested_packs.ban_all"
                : "combinedresourceloader.suggested_packs.allow_all");
    }

    /**
     * Rows are 38 px tall; the row width and scrollbar placement follow the same scheme as the
     * other lists.
     */
    private final class PlayerList extends ContainerObjectSelectionList<PlayerRow> {
        private PlayerList(final Minecraft minecraft, final int width, final int height, final int y) {
            super(minecraft, width, height, y, 38);
        }

        private void replacePlayers(final List<CrlNetworkPayloads.SuggestionPlayer> players) {
            this.replaceEntries(players.stream().map(PlayerRow::new).toList());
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
     * Holds the player record that was captured when the row was built; the button always sends
     * the inverse of that captured allowed flag, so repeated clicks before a refresh send the same
     * value.
     */
    private final class PlayerRow extends ContainerObjectSelectionList.Entry<PlayerRow> {
        private final CrlNetworkPayloads.SuggestionPlayer player;
        private final Button accessButton;

        private PlayerRow(final CrlNetworkPayloads.SuggestionPlayer player) {
            this.player = player;
            this.accessButton = Button.builder(this.accessMessage(),
                            button -> ClientServerContent.setSuggestionAccess(player.playerId(), !player.allowed()))
                    .bounds(0, 0, 110, 20)
                    .build();
        }

        /**
         * Shows the player's current state as captured in the row, not the action a click will
         * take.
         */
        private Component accessMessage() {
            return Component.translatable(this.player.allowed()
                    ? "combinedresourceloader.suggestion_access.allowed"
                    : "combinedresourceloader.suggestion_access.banned");
        }

        @Override
        public void extractContent(
                final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered,
                final float partialTick) {
            int x = this.getContentX();
            int y = this.getContentY();
            int width = this.getContentWidth();
            graphics.fill(x, y, x + width, y + this.getContentHeight(), hovered ? 0xB0252525 : 0x9A101010);
            graphics.text(SuggestionAccessScreen.this.font, Component.literal(this.player.playerName()),
                    x + 8, y + 14, 0xFFFFFFFF);
            // Right-aligns the button 6 px inside the row, and y + 9 centres its 20 px height in
            // the 38 px row; this runs every frame because rows move when the list scrolls.
            this.accessButton.setPosition(x + width - this.accessButton.getWidth() - 6, y + 9);
            this.accessButton.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Exposing the button here lets it receive clicks and focus inside the list.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.accessButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.accessButton);
        }
    }
}
