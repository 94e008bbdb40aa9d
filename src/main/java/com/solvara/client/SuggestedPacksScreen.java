/*
 * Shows a scrollable list of pack suggestions and, below it, three upload-policy controls: a
 * texture-count stepper, a size stepper in MiB and a whole-pack toggle. Every policy change goes
 * through commitPolicy. It builds one UploadPolicy from both steppers' current values plus a
 * whole-pack flag, hands it to ClientServerContent, and then reloads the widgets from the stored
 * policy. refreshFromServer reloads the policy and the suggestion summaries from
 * ClientServerContent, and its null checks let it run before init has built any widget. Each
 * suggestion row has inspect, upload and delete buttons, all keyed by that suggestion's player id.
 */
package com.solvara.client;

import com.solvara.network.CrlNetworkPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The widget fields stay null until init runs, which is why refreshFromServer, commitPolicy and
 * the label drawing check them first.
 */
final class SuggestedPacksScreen extends Screen {
    private final Screen parent;
    private SuggestionList list;
    private Button wholePackButton;
    private NumericStepper textureLimit;
    private NumericStepper sizeLimit;

    SuggestedPacksScreen(Screen parent) {
        super(Component.translatable("combinedresourceloader.suggested_packs.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Clamps the content width to 260..680 and otherwise leaves a 15 px margin on each side;
        // for example, a 500 px screen gives 470, and left becomes 250 - 235 = 15.
        int contentWidth = Math.min(680, Math.max(260, this.width - 30));
        int left = this.width / 2 - contentWidth / 2;
        int top = 28;
        // Reserves 76 px below the list for the policy labels, the steppers and the Done button,
        // with a floor of 40; a 300 px screen gives 300 - 28 - 76 = 196.
        int listHeight = Math.max(40, this.height - top - 76);

        this.list = new SuggestionList(this.minecraft, contentWidth, listHeight, top);
        // The constructor takes no x coordinate, so this call is what moves the list to the
        // centred left edge.
        this.list.updateSizeAndPosition(contentWidth, listHeight, left, top);
        this.addRenderableWidget(this.list);

        int gap = 6;
        // Splits the row into three equal columns separated by two gaps; with a 470 px content
        // width each column is (470 - 12) / 3 = 152 px, and even the 70 px minimum fits inside the
        // 260 px minimum width.
        int width = Math.max(70, (contentWidth - gap * 2) / 3);
        // The stepper labels are drawn 11 px above this row, at height - 61.
        int policyY = this.height - 50;
        this.textureLimit = new NumericStepper(false);
        this.sizeLimit = new NumericStepper(true);
        this.textureLimit.addWidgets(left, policyY, width);
        this.sizeLimit.addWidgets(left + width + gap, policyY, width);
        // Flips the whole-pack flag that is currently stored and commits it together with whatever
        // the two steppers now hold.
        this.wholePackButton = Button.builder(this.wholePackMessage(), button -> this.commitPolicy(
                        !ClientServerContent.uploadPolicy().allowWholePacks()))
                .bounds(left + (width + gap) * 2, policyY, width, 20)
                .tooltip(Tooltip.create(
                        Component.translatable("combinedresourceloader.upload_policy.whole_packs.tooltip")))
                .build();
        this.addRenderableWidget(this.wholePackButton);

        int doneWidth = Math.min(220, Math.max(100, contentWidth / 2));
        // Commits before leaving, so a number typed into a stepper box without pressing a stepper
        // arrow is still saved; the whole-pack flag is passed through unchanged.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> {
                    this.commitPolicy(ClientServerContent.uploadPolicy().allowWholePacks());
                    this.minecraft.setScreenAndShow(this.parent);
                })
                .bounds(this.width / 2 - doneWidth / 2, this.height - 26, doneWidth, 20)
                .build());

        // Fills the steppers, the toggle label and the list from the current ClientServerContent
        // state.
        this.refreshFromServer();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        if (this.textureLimit == null || this.sizeLimit == null) {
            return;
        }
        // Each label is centred over its stepper's edit box, not over the whole stepper including
        // its arrows.
        graphics.centeredText(this.font,
                Component.translatable("combinedresourceloader.upload_policy.textures_label"),
                this.textureLimit.centerX(),
                this.height - 61, 0xFFAAAAAA);
        graphics.centeredText(this.font,
                Component.translatable("combinedresourceloader.upload_policy.size_label"),
                this.sizeLimit.centerX(),
                this.height - 61, 0xFFAAAAAA);
    }

    /**
     * Unlike Done, this path returns to the parent without calling commitPolicy.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(this.parent);
    }

    /**
     * Can be called at any time; each widget is only touched if init has already created it.
     */
    void refreshFromServer() {
        if (this.wholePackButton != null) {
            this.wholePackButton.setMessage(this.wholePackMessage());
        }
        if (this.textureLimit != null) {
            this.textureLimit.refreshValue();
        }
        if (this.sizeLimit != null) {
            this.sizeLimit.refreshValue();
        }
        if (this.list != null) {
            this.list.replaceSuggestions(ClientServerContent.suggestionSummaries());
        }
    }

    private Component wholePackMessage() {
        return Component.translatable(
                "combinedresourceloader.upload_policy.upload_as_one",
                CommonComponents.optionStatus(ClientServerContent.uploadPolicy().allowWholePacks()));
    }

    /**
     * Reads both steppers through value(), so an empty box falls back to the stored value and an
     * out-of-range number is clamped before it is sent.
     */
    private void commitPolicy(boolean allowWholePacks) {
        if (this.textureLimit == null || this.sizeLimit == null) {
            return;
        }
        // The size stepper works in MiB and the payload in bytes; the long literals keep 10240 MiB
        // (10,737,418,240 bytes) from overflowing int.
        ClientServerContent.setUploadPolicy(new CrlNetworkPayloads.UploadPolicy(
                this.textureLimit.value(),
                this.sizeLimit.value() * 1024L * 1024L,
                allowWholePacks));
        // Reloads the boxes from what ClientServerContent now holds; refreshValue skips a focused
        // box, so text the user is still typing is left alone.
        this.textureLimit.refreshValue();
        this.sizeLimit.refreshValue();
        if (this.wholePackButton != null) {
            this.wholePackButton.setMessage(this.wholePackMessage());
        }
    }

    /**
     * Shows a minus button, a digits-only edit box and a plus button; size=true means MiB with a
     * step of 1, and false means a texture count with a step of 100.
     */
    private final class NumericStepper {
        private static final int ARROW_WIDTH = 20;
        private static final int GAP = 2;
        private final boolean size;
        private final Button decrease;
        private final Button increase;
        private final EditBox input;

        private NumericStepper(boolean size) {
            this.size = size;
            this.decrease = Button.builder(Component.literal("-"), button -> this.adjust(-1))
                    .bounds(0, 0, ARROW_WIDTH, 20)
                    .build();
            this.increase = Button.builder(Component.literal("+"), button -> this.adjust(1))
                    .bounds(0, 0, ARROW_WIDTH, 20)
                    .build();
            this.input = new EditBox(SuggestedPacksScreen.this.font, 0, 0, 40, 20, Component.translatable(
                    size ? "combinedresourceloader.upload_policy.size_label"
                            : "combinedresourceloader.upload_policy.textures_label"));
            // Removes every non-digit as it is typed, so pasting "12a4" leaves "124"; the equals
            // check lets the nested setValue pass through without further change.
            this.input.setResponder(text -> {
                String filtered = text.replaceAll("\\D", "");
                if (!filtered.equals(text)) {
                    this.input.setValue(filtered);
                }
            });
            // Allows at most five digits for MiB and four for textures, so parseInt can never
            // overflow int.
            this.input.setMaxLength(size ? 5 : 4);
        }

        private void addWidgets(int x, int y, int width) {
            // The box fills the space between the two 20 px arrows with 2 px gaps; a 152 px column
            // gives 152 - 40 - 4 = 108, with a minimum of 26.
            int inputWidth = Math.max(26, width - ARROW_WIDTH * 2 - GAP * 2);
            this.decrease.setPosition(x, y);
            this.input.setPosition(x + ARROW_WIDTH + GAP, y);
            this.input.setWidth(inputWidth);
            // Right-aligns the plus button to the column edge; for a 152 px column it sits at x +
            // 132.
            this.increase.setPosition(x + width - ARROW_WIDTH, y);
            SuggestedPacksScreen.this.addRenderableWidget(this.decrease);
            SuggestedPacksScreen.this.addRenderableWidget(this.input);
            SuggestedPacksScreen.this.addRenderableWidget(this.increase);
            this.refreshValue();
        }

        /**
         * Starts from value(), which is the clamped box contents, steps it, clamps it again and
         * commits right away; for textures, 250 becomes 350 with + and 150 with -, and never drops
         * below 1.
         */
        private void adjust(int direction) {
            int step = this.size ? 1 : 100;
            int maximum = this.size ? this.maximumSizeMiB() : CrlNetworkPayloads.MAX_UPLOAD_TEXTURES;
            int value = Math.clamp(this.value() + direction * step, 1, maximum);
            this.input.setValue(Integer.toString(value));
            SuggestedPacksScreen.this.commitPolicy(ClientServerContent.uploadPolicy().allowWholePacks());
        }

        /**
         * Parses the box and clamps the result to 1..maximum, so "0" becomes 1; an empty box
         * throws NumberFormatException and returns the stored policy value instead.
         */
        private int value() {
            // The stored byte limit is converted to whole MiB by integer division, so
            // 1,610,612,736 bytes gives 1536; toIntExact throws ArithmeticException if the
            // quotient does not fit in an int.
            int fallback = this.size
                    ? Math.toIntExact(ClientServerContent.uploadPolicy().maxBytes() / (1024L * 1024L))
                    : ClientServerContent.uploadPolicy().maxTextures();
            try {
                int parsed = Integer.parseInt(this.input.getValue());
                int maximum = this.size ? this.maximumSizeMiB() : CrlNetworkPayloads.MAX_UPLOAD_TEXTURES;
                return Math.clamp(parsed, 1, maximum);
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }

        /**
         * Leaves a focused box untouched, so a refresh or commit does not overwrite digits the
         * user is in the middle of typing.
         */
        private void refreshValue() {
            if (this.input.isFocused()) {
                return;
            }
            int current = this.size
                    ? Math.toIntExact(ClientServerContent.uploadPolicy().maxBytes() / (1024L * 1024L))
                    : ClientServerContent.uploadPolicy().maxTextures();
            this.input.setValue(Integer.toString(current));
        }

        /**
         * Converts the byte cap from CrlNetworkPayloads into MiB, using the same integer division
         * as value() and refreshValue.
         */
        private int maximumSizeMiB() {
            return Math.toIntExact(CrlNetworkPayloads.MAX_UPLOAD_POLICY_BYTES / (1024L * 1024L));
        }

        private int centerX() {
            return this.input.getX() + this.input.getWidth() / 2;
        }
    }

    /**
     * Each row is 46 px tall.
     */
    private final class SuggestionList extends ContainerObjectSelectionList<SuggestionRow> {
        private SuggestionList(final Minecraft minecraft, final int width, final int height, final int y) {
            super(minecraft, width, height, y, 46);
        }

        private void replaceSuggestions(final List<CrlNetworkPayloads.SuggestionSummary> summaries) {
            // Builds a fresh SuggestionRow, with new buttons, for every summary each time this
            // runs, replacing all the old rows.
            this.replaceEntries(summaries.stream().map(SuggestionRow::new).toList());
        }

        @Override
        public int getRowWidth() {
            // Keeps rows 20 px narrower than the list so the scrollbar does not cover the
            // right-hand buttons.
            return Math.max(1, this.width - 20);
        }

        @Override
        protected int scrollBarX() {
            // Puts the scrollbar against the list's right edge.
            return this.getRight() - this.scrollbarWidth();
        }
    }

    /**
     * The row's buttons are created at 0,0 and moved into place every frame in extractContent,
     * because the row's position changes as the list scrolls.
     */
    private final class SuggestionRow extends ContainerObjectSelectionList.Entry<SuggestionRow> {
        private final CrlNetworkPayloads.SuggestionSummary suggestion;
        private final Button inspect;
        private final Button upload;
        private final Button delete;

        private SuggestionRow(final CrlNetworkPayloads.SuggestionSummary suggestion) {
            this.suggestion = suggestion;
            this.inspect = Button.builder(Component.translatable("combinedresourceloader.suggested_packs.inspect"),
                            button -> ClientServerContent.inspectSuggestion(
                                    SuggestedPacksScreen.this, suggestion.playerId()))
                    .bounds(0, 0, 62, 18).build();
            this.upload = Button.builder(Component.translatable("combinedresourceloader.suggested_packs.upload"),
                            button -> ClientServerContent.suggestionCommand(
                                    CrlNetworkPayloads.SuggestionAction.UPLOAD, suggestion.playerId()))
                    .bounds(0, 0, 62, 18).build();
            this.delete = Button.builder(Component.translatable("combinedresourceloader.suggested_packs.delete"),
                            button -> ClientServerContent.suggestionCommand(
                                    CrlNetworkPayloads.SuggestionAction.DELETE, suggestion.playerId()))
                    .bounds(0, 0, 62, 18).build();
        }

        @Override
        public void extractContent(
                final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered,
                final float partialTick) {
            // The player name is drawn on the first line and the pack titles on the second, while
            // the right-hand 198 px are kept for the three buttons.
            int x = this.getContentX();
            int y = this.getContentY();
            int width = this.getContentWidth();
            graphics.fill(x, y, x + width, y + this.getContentHeight(), hovered ? 0xB0252525 : 0x9A101010);
            graphics.text(SuggestedPacksScreen.this.font, Component.literal(this.suggestion.playerName()),
                    x + 8, y + 8, 0xFFFFFFFF);
            // The joined titles are cut to fit the row width minus 220, with at least 20 px; a 450
            // px row leaves 230 px of text.
            String packs = String.join(", ", this.suggestion.packTitles());
            graphics.text(SuggestedPacksScreen.this.font,
                    Component.literal(SuggestedPacksScreen.this.font.plainSubstrByWidth(packs,
                            Math.max(20, width - 220))),
                    x + 8, y + 23, 0xFFAAAAAA);
            // The three 62 px buttons sit at offsets 0, 66 and 132 from this x, so they end at 194
            // and leave 4 px before the row's edge.
            int buttonX = x + width - 198;
            for (final Button button : List.of(this.inspect, this.upload, this.delete)) {
                button.setPosition(buttonX, y + 13);
                button.extractRenderState(graphics, mouseX, mouseY, partialTick);
                buttonX += 66;
            }
        }

        /**
         * Returning the buttons here is what routes clicks and keyboard focus to them; narratables
         * exposes the same buttons for screen-reader narration.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.inspect, this.upload, this.delete);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.inspect, this.upload, this.delete);
        }
    }
}
