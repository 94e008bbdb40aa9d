/*
 * A full-screen JSON text editor for a list of resource targets. It offers line numbers, syntax
 * colouring, scrollbars, find and replace, line and column jump boxes, and a prompt before unsaved
 * changes are left. Text arrives through the Reader and leaves through the Writer, and preview
 * hands text to the Previewer, which returns the screen to show. All text, caret and undo state
 * lives in a CrlJsonDocument; the screen caches highlight spans, the validation problem and the
 * widest line per document revision, recomputing each only when revision() changes. Switching file
 * or closing goes through requestLeave, which parks the action in pendingAction while the document
 * is dirty; while it is set, input reaches only the three-button confirm popup.
 */
package com.solvara.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Widgets are recreated by init on each resize and by rebuildWidgets when the find bar toggles or
 * the file changes. References such as lineBox, findBox and the buttons are therefore replaced
 * each time, and only plain fields (document, scroll, find query) carry over between rebuilds.
 */
public final class JsonEditorScreen extends Screen {
    /**
     * One editable resource. resourceId is what the Reader, Writer and Previewer receive and also
     * the dropdown option key; displayName feeds the title and the unsaved prompt; sourceLabel
     * fills the header's second line.
     */
    public record Target(String resourceId, String displayName, String sourceLabel) {
    }

    @FunctionalInterface
    public interface Reader {
        /**
         * Returns the current text of a resource. A null result opens as an empty document, and a
         * thrown IOException or runtime exception leaves an empty document plus a red load-failed
         * status.
         */
        String read(String resourceId) throws IOException;
    }

    @FunctionalInterface
    public interface Writer {
        /**
         * Persists the text of a resource. save calls it only after the document validates, and
         * any IOException or runtime exception it throws is logged and shown in the footer for
         * ERROR_TICKS.
         */
        void write(String resourceId, String text) throws IOException;
    }

    @FunctionalInterface
    public interface Previewer {
        /**
         * Builds a preview screen with this editor as its parent. Returning null makes preview
         * show an unavailable notice instead of switching screens; a null Previewer disables the
         * preview button entirely.
         */
        Screen open(Screen parent, String resourceId, String json);
    }

    private static final int MARGIN = 10;
    private static final int HEADER_HEIGHT = 30;
    private static final int FOOTER_HEIGHT = 30;
    /**
     * Height of the find bar row, which sits directly above the footer and, while open, shortens
     * the text area by this amount.
     */
    private static final int FIND_HEIGHT = 26;
    private static final int BUTTON_WIDTH = 48;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Thickness of both scrollbars: the vertical bar lies just right of textRight and the
     * horizontal bar just below textBottom.
     */
    private static final int SCROLLBAR = 6;
    /**
     * Smallest thumb length in pixels, so a very long document or line still leaves a thumb large
     * enough to grab.
     */
    private static final int MIN_THUMB = 12;

    /**
     * Status lifetimes in ticks. tick() lowers statusTicks by one per tick, and once it reaches
     * zero the footer falls back to the validation message or to nothing.
     */
    private static final int STATUS_TICKS = 40;
    private static final int ERROR_TICKS = 140;

    private static final int EDITOR_BG = 0xFF141514;
    private static final int GUTTER_BG = 0xFF1B1C1B;
    private static final int GUTTER_TEXT = 0xFF6A6A6A;
    private static final int GUTTER_TEXT_CURRENT = 0xFFD0CECE;
    /**
     * Translucent overlays whose top byte is alpha, filled beneath the text; the error-line tint
     * takes precedence over the current-line tint.
     */
    private static final int CURRENT_LINE = 0x30FFFFFF;
    private static final int SELECTION = 0x803F6FA8;
    private static final int MATCH = 0x60D9A441;
    private static final int ERROR_LINE = 0x30C8503C;
    private static final int ERROR_MARK = 0xFFE05B45;
    private static final int SCROLL_TRACK = 0xFF1B1C1B;
    private static final int SCROLL_THUMB = 0xFF55595E;
    private static final int SCROLL_THUMB_IDLE = 0xFF2C2F32;

    private final Screen parent;
    private final List<Target> targets;
    private final Reader reader;
    private final Writer writer;
    private final Previewer previewer;

    /**
     * Index into targets of the open file. It stays in range because the constructor clamps it and
     * requestSwitchTo only takes indexes found by its loop.
     */
    private int targetIndex;
    private CrlJsonDocument document;
    /**
     * Most recent text that validated, or null if none has yet. preview falls back to it while the
     * current text has a problem.
     */
    private String lastValidText;

    /**
     * Caches keyed by document revision. Setting a revision to -1 forces a recompute on the next
     * call, which openDocument relies on after it replaces the document.
     */
    private List<List<CrlJsonHighlighter.Span>> spans = List.of();
    private int spansRevision = -1;
    private CrlJsonDocument.Problem problem;
    private int problemRevision = -1;

    /**
     * Placeholders until init measures the font: lineHeight becomes the font's line height plus 2,
     * and gutterWidth the width of the widest line number plus 12.
     */
    private int lineHeight = 11;
    private int gutterWidth = 28;
    /**
     * Text column bounds in screen pixels, set by init. textLeft also moves when afterEdit resizes
     * the gutter, which occupies gutterWidth pixels to its left.
     */
    private int textLeft;
    private int textTop;
    private int textRight;
    private int textBottom;
    /**
     * scrollLine is the index of the first visible line and scrollX a pixel offset subtracted from
     * every x drawn in the text column; clampScroll keeps both between 0 and their maximum.
     */
    private int scrollLine;
    private int scrollX;
    /**
     * True between a single left click in the text and the release, so drags extend the selection.
     * A double click leaves it false, so a drag cannot replace the word selection.
     */
    private boolean selecting;

    private enum Scrubbing {
        NONE, VERTICAL, HORIZONTAL
    }

    /**
     * Which scrollbar is being dragged, and scrubGrab is the pixel offset from the thumb's leading
     * edge to the grab point, so the thumb does not jump under the cursor.
     */
    private Scrubbing scrubbing = Scrubbing.NONE;
    private int scrubGrab;
    /**
     * Cached pixel width of the widest line plus padding, valid while contentWidthRevision equals
     * the document revision.
     */
    private int contentWidth;
    private int contentWidthRevision = -1;

    private EditBox lineBox;
    private EditBox columnBox;
    /**
     * Set while the screen writes into the position boxes itself, so their responders do not treat
     * those writes as typed input and move the caret.
     */
    private boolean syncingPosition;

    private CrlFilterDropdown fileDropdown;
    private CrlButton findButton;
    private CrlButton saveButton;
    private CrlButton previewButton;
    private CrlButton doneButton;
    /**
     * findQuery and replaceValue outlive the find and replace EditBoxes, which are recreated on
     * each rebuild and refilled from these fields.
     */
    private boolean findOpen;
    private EditBox findBox;
    private EditBox replaceBox;
    private String findQuery = "";
    private String replaceValue = "";
    /**
     * Set by toggleFind so that focus can move to the newly built find box; applyPendingFocus
     * consumes it after a click or Ctrl+F.
     */
    private boolean focusFindPending;

    private Component status = Component.empty();
    private int statusColour = 0xFF8A8888;
    /**
     * statusTicks counts down once per tick. ticks only grows and drives the caret blink.
     */
    private int statusTicks;
    private int ticks;

    /**
     * Action waiting on the unsaved-changes prompt. A non-null value means the popup is drawn and
     * captures mouse and key input.
     */
    private Runnable pendingAction;
    /**
     * Set when a preview screen is opened, so the next init knows it is returning from that
     * preview.
     */
    private boolean previewing;

    private static final int CONFIRM_WIDTH = 280;
    private static final int CONFIRM_HEIGHT = 104;

    /**
     * initialIndex is clamped both for the title and for targetIndex: with three targets, -5 opens
     * the first and 99 opens the last. targets must hold at least one entry. List.copyOf makes the
     * screen independent of later changes to the caller's list and rejects null elements.
     */
    public JsonEditorScreen(
            Screen parent,
            List<Target> targets,
            int initialIndex,
            Reader reader,
            Writer writer,
            Previewer previewer) {
        super(Component.translatable(
                "combinedresourceloader.json_editor.title",
                targets.get(Math.max(0, Math.min(initialIndex, targets.size() - 1))).displayName()));
        this.parent = parent;
        this.targets = List.copyOf(targets);
        this.targetIndex = Math.max(0, Math.min(initialIndex, this.targets.size() - 1));
        this.reader = reader;
        this.writer = writer;
        this.previewer = previewer;
        openDocument(this.targets.get(this.targetIndex).resourceId());
    }

    /**
     * Loads a resource and resets all three revision caches, because the new document's revisions
     * say nothing about data cached for the old one. A minified file is reformatted on open, and
     * markSaved keeps that reformatting from counting as an unsaved change. The formatted notice
     * lasts twice the normal status time.
     */
    private void openDocument(String resourceId) {
        document = load(resourceId);
        spansRevision = -1;
        problemRevision = -1;
        contentWidthRevision = -1;
        // format() runs only when isMinified() is true, since && short-circuits. Its result
        // decides whether the document is marked saved and the notice shown.
        if (document.isMinified() && document.format()) {
            document.markSaved();
            setStatus(Component.translatable("combinedresourceloader.json_editor.formatted"), 0xFF8A8888,
                    STATUS_TICKS * 2);
        }
        // Seeds lastValidText from the loaded text only when it validates, so preview of an
        // invalid file has nothing to fall back on until an edit makes it valid.
        lastValidText = document.validate() == null ? document.text() : null;
    }

    /**
     * Any read failure, checked or runtime, becomes an empty document with a red load-failed
     * status, so the screen still opens.
     */
    private CrlJsonDocument load(String resourceId) {
        try {
            String json = reader.read(resourceId);
            return new CrlJsonDocument(json == null ? "" : json);
        } catch (IOException | RuntimeException exception) {
            // The exception is passed as the final argument after the placeholder values, so the
            // logger records its stack trace.
            CombinedResourceLoaderClient.LOGGER.warn("Could not read {} for editing", resourceId, exception);
            setStatus(Component.translatable("combinedresourceloader.json_editor.load_failed", resourceId),
                    0xFFC8503C,
                    ERROR_TICKS);
            return new CrlJsonDocument("");
        }
    }

    private Target target() {
        return targets.get(targetIndex);
    }

    @Override
    protected void init() {
        // Back from a preview, whose editor may have saved the file, a document without edits of
        // its own is read again.
        if (previewing) {
            previewing = false;
            if (!document.isDirty()) {
                openDocument(target().resourceId());
            }
        }
        // Two pixels of spacing per row. The text-area bounds below depend on the current width,
        // height and findOpen, so opening the find bar needs a rebuild.
        lineHeight = font.lineHeight + 2;
        // The gutter fits at least two digits, because of the max with 99, and grows with the line
        // count: a 1200-line file measures "1200" plus 12 pixels of padding.
        gutterWidth = font.width(String.valueOf(Math.max(99, document.lineCount()))) + 12;
        textLeft = MARGIN + gutterWidth;
        textRight = width - MARGIN - SCROLLBAR;
        textTop = HEADER_HEIGHT;
        textBottom = height - FOOTER_HEIGHT - (findOpen ? FIND_HEIGHT : 0) - SCROLLBAR;

        // The file dropdown exists only with two or more targets. With one target, fileDropdown is
        // null and the header title uses the full width.
        if (targets.size() > 1) {
            List<CrlFilterDropdown.Option> options = new ArrayList<>();
            for (Target candidate : targets) {
                options.add(new CrlFilterDropdown.Option(
                        candidate.resourceId(),
                        Component.literal(candidate.displayName())));
            }
            fileDropdown = new CrlFilterDropdown(
                    this,
                    font,
                    Component.translatable("combinedresourceloader.json_editor.file"),
                    options,
                    target().resourceId(),
                    this::requestSwitchTo);
            // The dropdown is a third of the screen width, clamped to 120..220: width 480 gives
            // 160, and width 900 gives 220.
            int dropdownWidth = Math.min(220, Math.max(120, width / 3));
            fileDropdown.setBounds(width - MARGIN - dropdownWidth, 6, dropdownWidth);
            addRenderableWidget(fileDropdown.button());
        } else {
            fileDropdown = null;
        }

        // The find boxes exist only while the bar is open; otherwise the references are cleared so
        // drawing and key handling see null.
        if (findOpen) {
            buildFindBar();
        } else {
            findBox = null;
            replaceBox = null;
        }

        // On the footer row, the line and column boxes take the left side and four buttons fill
        // from the right: Done, Preview, Save, Find. Button width divides the leftover space by
        // four after 12 pixels of gaps, capped at BUTTON_WIDTH with a floor of 24. For example,
        // 300 pixels of space gives min(48, 288/4 = 72) = 48, and each button sits 4 pixels from
        // the next.
        int buttonY = height - FOOTER_HEIGHT + (FOOTER_HEIGHT - BUTTON_HEIGHT) / 2;
        int right = width - MARGIN;
        int footerControlWidth = positionControlsWidth();
        int buttonSpace = Math.max(0, right - (MARGIN + footerControlWidth + 8));
        int buttonWidth = Math.max(24, Math.min(BUTTON_WIDTH, (buttonSpace - 12) / 4));
        int step = buttonWidth + 4;
        doneButton = new CrlButton(CommonComponents.GUI_DONE, this::onClose);
        place(doneButton, right - buttonWidth, buttonY, buttonWidth);
        previewButton = new CrlButton(Component.translatable("combinedresourceloader.json_editor.preview"), this::preview);
        place(previewButton, right - buttonWidth - step, buttonY, buttonWidth);
        saveButton = new CrlButton(Component.translatable("combinedresourceloader.json_editor.save"), this::save)
                .style(CrlButton.Style.PRIMARY);
        place(saveButton, right - buttonWidth - step * 2, buttonY, buttonWidth);
        findButton = new CrlButton(
                Component.translatable("combinedresourceloader.json_editor.find"),
                this::toggleFind)
                .style(findOpen ? CrlButton.Style.TOGGLE_ON : CrlButton.Style.NORMAL);
        place(findButton, right - buttonWidth - step * 3, buttonY, buttonWidth);
        findButton.setTooltip(Tooltip.create(
                Component.translatable("combinedresourceloader.json_editor.find.tooltip")));
        // Without a Previewer the button stays visible but inactive, with a tooltip that says so.
        previewButton.active = previewer != null;
        if (previewer == null) {
            previewButton.setTooltip(Tooltip.create(
                    Component.translatable("combinedresourceloader.json_editor.preview.unavailable")));
        } else {
            previewButton.setTooltip(Tooltip.create(
                    Component.translatable("combinedresourceloader.json_editor.preview.tooltip")));
        }
        saveButton.setTooltip(Tooltip.create(
                Component.translatable("combinedresourceloader.json_editor.save.tooltip")));

        // The position boxes are built after the buttons. clampScroll then reapplies the limits,
        // because a resize or an opened find bar may have shrunk the text area below the current
        // scroll.
        buildPositionBoxes(buttonY);
        clampScroll();
    }

    /**
     * Lays out, from MARGIN rightward, the line label, its box, a 6-pixel gap, the column label
     * and its box. drawFooter draws the labels at positions that must agree with these widths. The
     * boxes sit 3 pixels below buttonY, centring the 14-pixel boxes on the 20-pixel button row.
     */
    private void buildPositionBoxes(int buttonY) {
        int boxWidth = positionBoxWidth();
        String lineLabel = Component.translatable(
                "combinedresourceloader.json_editor.line").getString();
        String columnLabel = Component.translatable(
                "combinedresourceloader.json_editor.column").getString();
        int x = MARGIN + font.width(lineLabel) + 4;
        lineBox = positionBox(
                x, buttonY + 3, boxWidth,
                Component.translatable("combinedresourceloader.json_editor.line"),
                this::jumpToTypedLine);
        x += boxWidth + 6 + font.width(columnLabel) + 4;
        columnBox = positionBox(
                x, buttonY + 3, boxWidth,
                Component.translatable("combinedresourceloader.json_editor.column"),
                this::jumpToTypedColumn);
        syncPositionBoxes();
    }

    /**
     * Wide enough to show four digits plus padding, although each box accepts up to six
     * characters.
     */
    private int positionBoxWidth() {
        return font.width("0000") + 12;
    }

    /**
     * Must match the x advances in buildPositionBoxes, since init uses this width to work out how
     * much footer space is left for the buttons.
     */
    private int positionControlsWidth() {
        return font.width(Component.translatable("combinedresourceloader.json_editor.line"))
                + 4
                + positionBoxWidth()
                + 6
                + font.width(Component.translatable("combinedresourceloader.json_editor.column"))
                + 4
                + positionBoxWidth();
    }

    /**
     * Every position box shares the same digit filter and runs onChange after each real edit.
     * Writes made by syncPositionBoxes skip both through the syncingPosition guard.
     */
    private EditBox positionBox(int x, int y, int boxWidth, Component name, Runnable onChange) {
        EditBox box = new EditBox(font, x, y, boxWidth, 14, name);
        box.setMaxLength(6);
        box.setResponder(value -> {
            if (syncingPosition) {
                return;
            }
            String digits = value.chars()
                    .filter(Character::isDigit)
                    .collect(StringBuilder::new,
                            StringBuilder::appendCodePoint,
                            StringBuilder::append)
                    .toString();
            if (!digits.equals(value)) {
                syncingPosition = true;
                box.setValue(digits);
                syncingPosition = false;
            }
            onChange.run();
        });
        box.setTooltip(Tooltip.create(
                Component.translatable("combinedresourceloader.json_editor.position.tooltip")));
        addRenderableWidget(box);
        return box;
    }

    /**
     * Shows the caret as a 1-based line and column. A focused box is skipped so its text is not
     * overwritten every tick while being typed. The null check covers calls made before init has
     * built the boxes.
     */
    private void syncPositionBoxes() {
        if (lineBox == null || columnBox == null) {
            return;
        }
        syncingPosition = true;
        if (!lineBox.isFocused()) {
            lineBox.setValue(String.valueOf(document.caretLine() + 1));
        }
        if (!columnBox.isFocused()) {
            columnBox.setValue(String.valueOf(document.caretColumn() + 1));
        }
        syncingPosition = false;
    }

    private void jumpToTypedLine() {
        int line = typedNumber(lineBox);
        if (line < 1) {
            return;
        }
        int target = Math.min(line - 1, Math.max(0, document.lineCount() - 1));
        document.setCaret(target, Math.min(document.caretColumn(), document.line(target).length()), false);
        ensureCaretVisible();
    }

    /**
     * Moves within the caret's current line only. A column past the line end lands at the end:
     * column 80 on a 12-character line puts the caret after the last character.
     */
    private void jumpToTypedColumn() {
        int column = typedNumber(columnBox);
        if (column < 1) {
            return;
        }
        int line = document.caretLine();
        document.setCaret(line, Math.min(column - 1, document.line(line).length()), false);
        ensureCaretVisible();
    }

    /**
     * Returns -1 for empty or unparsable text, which both callers treat the same as 0: no jump.
     */
    private int typedNumber(EditBox box) {
        String value = box.getValue().trim();
        if (value.isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private void place(CrlButton button, int x, int y, int buttonWidth) {
        button.setX(x);
        button.setY(y);
        button.setWidth(buttonWidth);
        button.setHeight(BUTTON_HEIGHT);
        addRenderableWidget(button);
    }

    /**
     * Builds the find row above the footer. The find and replace boxes share the width left after
     * four 46-pixel actions with 3-pixel gaps, split roughly in half. At width 400, the boxes get
     * 400 - 20 - 196 - 6 = 178 pixels, and each box gets 86.
     */
    private void buildFindBar() {
        int barY = height - FOOTER_HEIGHT - FIND_HEIGHT + (FIND_HEIGHT - BUTTON_HEIGHT) / 2;
        int actionWidth = 46;
        int actions = 4;
        int boxesWidth = Math.max(80, width - MARGIN * 2 - (actionWidth + 3) * actions - 6);
        int findWidth = boxesWidth / 2 - 3;

        findBox = new EditBox(font, MARGIN, barY, findWidth, 18,
                Component.translatable("combinedresourceloader.json_editor.find"));
        findBox.setHint(Component.translatable("combinedresourceloader.json_editor.find"));
        findBox.setMaxLength(200);
        findBox.setValue(findQuery);
        // Responders mirror each box into findQuery and replaceValue, so the text survives when
        // the box is rebuilt.
        findBox.setResponder(value -> findQuery = value);
        addRenderableWidget(findBox);

        replaceBox = new EditBox(font, MARGIN + findWidth + 6, barY,
                boxesWidth - findWidth - 6, 18,
                Component.translatable("combinedresourceloader.json_editor.replace"));
        replaceBox.setHint(Component.translatable("combinedresourceloader.json_editor.replace"));
        replaceBox.setMaxLength(200);
        replaceBox.setValue(replaceValue);
        replaceBox.setResponder(value -> replaceValue = value);
        addRenderableWidget(replaceBox);

        int actionX = MARGIN + boxesWidth + 6;
        addFindAction(
                Component.literal("<"),
                actionX,
                barY,
                actionWidth,
                () -> findNext(false));
        addFindAction(
                Component.literal(">"),
                actionX + actionWidth + 3,
                barY,
                actionWidth,
                () -> findNext(true));
        addFindAction(
                Component.translatable("combinedresourceloader.json_editor.replace_one"),
                actionX + (actionWidth + 3) * 2,
                barY,
                actionWidth,
                this::replaceOne);
        addFindAction(
                Component.translatable("combinedresourceloader.json_editor.replace_all"),
                actionX + (actionWidth + 3) * 3,
                barY,
                actionWidth,
                this::replaceAll);
        // Marks the find box as the initial focus of the rebuilt screen.
        setInitialFocus(findBox);
    }

    private void addFindAction(Component label, int x, int y, int buttonWidth, Runnable action) {
        CrlButton button = new CrlButton(label, action);
        button.setX(x);
        button.setY(y);
        button.setWidth(buttonWidth);
        button.setHeight(18);
        addRenderableWidget(button);
    }

    /**
     * Counts the whole lines that fit, with a floor of 1, so a very short window still shows and
     * pages by one line.
     */
    private int visibleLines() {
        return Math.max(1, (textBottom - textTop) / lineHeight);
    }

    /**
     * Highlights every line in a single call whenever the revision changed, then serves per-line
     * lists from the cache. An out-of-range index gets an empty list.
     */
    private List<CrlJsonHighlighter.Span> spansFor(int lineIndex) {
        if (spansRevision != document.revision()) {
            List<String> lines = new ArrayList<>(document.lineCount());
            for (int index = 0; index < document.lineCount(); index++) {
                lines.add(document.line(index));
            }
            spans = CrlJsonHighlighter.highlight(lines);
            spansRevision = document.revision();
        }
        return lineIndex >= 0 && lineIndex < spans.size() ? spans.get(lineIndex) : List.of();
    }

    /**
     * Validates at most once per revision. Each time validation passes, lastValidText is
     * refreshed, so it tracks the latest valid text even without a save.
     */
    private CrlJsonDocument.Problem problem() {
        if (problemRevision != document.revision()) {
            problem = document.validate();
            problemRevision = document.revision();
            if (problem == null) {
                lastValidText = document.text();
            }
        }
        return problem;
    }

    /**
     * Writes only JSON that validates; otherwise the caret jumps to the problem and nothing is
     * written or reported. A failed write shows the exception message, or its simple class name
     * when the message is null.
     */
    private void save() {
        CrlJsonDocument.Problem failure = problem();
        if (failure != null) {
            jumpToProblem(failure);
            return;
        }
        try {
            // markSaved runs only after write returns, so a throwing writer leaves the document
            // dirty and the unsaved prompt still guards leaving.
            writer.write(target().resourceId(), document.text());
            document.markSaved();
            lastValidText = document.text();
            setStatus(Component.translatable("combinedresourceloader.json_editor.saved"),
                    0xFF5FA84F,
                    STATUS_TICKS);
        } catch (IOException | RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not save {}", target().resourceId(), exception);
            setStatus(Component.translatable(
                    "combinedresourceloader.json_editor.save_failed",
                    exception.getMessage() == null ? exception.getClass().getSimpleName()
                            : exception.getMessage()),
                    0xFFC8503C,
                    ERROR_TICKS);
        }
    }

    /**
     * Picks the text to preview. Valid current text is used directly; otherwise lastValidText is
     * used, with an orange stale notice and the caret moved to the problem. If nothing has ever
     * validated, the method only jumps to the problem.
     */
    private void preview() {
        if (previewer == null) {
            return;
        }
        CrlJsonDocument.Problem failure = problem();
        // failure is non-null whenever lastValidText is chosen, so the null branch below always
        // has a problem to jump to.
        String json = failure == null ? document.text() : lastValidText;
        if (json == null) {
            jumpToProblem(failure);
            return;
        }
        if (failure != null) {
            setStatus(Component.translatable("combinedresourceloader.json_editor.preview_stale"),
                    0xFFE08A2B,
                    ERROR_TICKS);
            jumpToProblem(failure);
        }
        Screen preview = previewer.open(this, target().resourceId(), json);
        if (preview == null) {
            setStatus(Component.translatable("combinedresourceloader.json_editor.preview.unavailable"),
                    0xFFE08A2B,
                    ERROR_TICKS);
            return;
        }
        // previewing is set only after a screen was actually returned, so init reloads only when
        // coming back from a real preview.
        previewing = true;
        minecraft.setScreenAndShow(preview);
    }

    /**
     * Problem line and column are 1-based, so both drop by one for setCaret. A null problem is
     * ignored, so callers can pass problem() straight through.
     */
    private void jumpToProblem(CrlJsonDocument.Problem failure) {
        if (failure == null) {
            return;
        }
        document.setCaret(failure.line() - 1, failure.column() - 1, false);
        ensureCaretVisible();
    }

    /**
     * Ignores null and the id that is already open. If no target matches, the index stays 0. The
     * switch runs now or after the unsaved prompt.
     */
    private void requestSwitchTo(String resourceId) {
        if (resourceId == null || resourceId.equals(target().resourceId())) {
            return;
        }
        int index = 0;
        for (int candidate = 0; candidate < targets.size(); candidate++) {
            if (targets.get(candidate).resourceId().equals(resourceId)) {
                index = candidate;
                break;
            }
        }
        // Copied into an effectively final local so the lambda can capture it.
        int chosen = index;
        requestLeave(() -> {
            targetIndex = chosen;
            openDocument(targets.get(chosen).resourceId());
            // The new file starts at the top-left, and rebuildWidgets re-runs init so the gutter
            // width and dropdown selection follow the new document.
            scrollLine = 0;
            scrollX = 0;
            rebuildWidgets();
        });
    }

    /**
     * Runs the action at once for a clean document. Otherwise it parks the action, which shows the
     * prompt from the next frame and routes input to it until chooseConfirm clears it.
     */
    private void requestLeave(Runnable action) {
        if (!document.isDirty()) {
            action.run();
            return;
        }
        pendingAction = action;
    }

    @Override
    public void onClose() {
        // The Done button and the final Escape fallback both come here, so closing a dirty
        // document also waits for the prompt.
        requestLeave(() -> minecraft.setScreenAndShow(parent));
    }

    private void setStatus(Component message, int colour, int ticksToLive) {
        status = message;
        statusColour = colour;
        statusTicks = ticksToLive;
    }

    /**
     * Syncs the position boxes every tick, so they follow caret changes from any source, such as
     * undo or find.
     */
    @Override
    public void tick() {
        super.tick();
        ticks++;
        syncPositionBoxes();
        if (statusTicks > 0) {
            statusTicks--;
        }
    }

    /**
     * Opening with a single-line selection copies it into findQuery; a multi-line selection keeps
     * the previous query. rebuildWidgets then creates or removes the find boxes and resizes the
     * text area.
     */
    private void toggleFind() {
        findOpen = !findOpen;
        if (findOpen && document.hasSelection()) {
            String selected = document.selectedText();
            if (!selected.contains("\n")) {
                findQuery = selected;
            }
        }
        rebuildWidgets();
        // Set after the rebuild because the new findBox only exists once rebuildWidgets has run
        // init.
        focusFindPending = findOpen;
    }

    /**
     * Focus is applied outside toggleFind, after the rebuild has replaced the widgets, and the
     * flag is cleared either way.
     */
    private void applyPendingFocus() {
        if (focusFindPending && findBox != null) {
            setFocused(findBox);
        }
        focusFindPending = false;
    }

    /**
     * An empty query does nothing. After a hit, the caret is scrolled into view and the footer
     * shows the total match count; a miss shows an orange no-matches notice.
     */
    private void findNext(boolean forward) {
        if (findQuery.isEmpty()) {
            return;
        }
        if (document.find(findQuery, false, forward)) {
            ensureCaretVisible();
            setStatus(Component.translatable(
                    "combinedresourceloader.json_editor.matches",
                    document.countMatches(findQuery, false)),
                    0xFF8A8888,
                    STATUS_TICKS);
        } else {
            setStatus(Component.translatable("combinedresourceloader.json_editor.no_matches"),
                    0xFFE08A2B,
                    STATUS_TICKS);
        }
    }

    /**
     * Only a true result reports one replacement. A false result shows no status and only scrolls
     * to the caret.
     */
    private void replaceOne() {
        if (findQuery.isEmpty()) {
            return;
        }
        if (document.replaceCurrent(findQuery, replaceValue, false)) {
            ensureCaretVisible();
            setStatus(Component.translatable("combinedresourceloader.json_editor.replaced", 1),
                    0xFF8A8888,
                    STATUS_TICKS);
        } else {
            ensureCaretVisible();
        }
    }

    /**
     * Status text and colour both depend on the count: 0 gives the orange no-matches notice, and 3
     * gives the replaced message with 3.
     */
    private void replaceAll() {
        if (findQuery.isEmpty()) {
            return;
        }
        int replaced = document.replaceAll(findQuery, replaceValue, false);
        ensureCaretVisible();
        setStatus(replaced == 0
                ? Component.translatable("combinedresourceloader.json_editor.no_matches")
                : Component.translatable("combinedresourceloader.json_editor.replaced", replaced),
                replaced == 0 ? 0xFFE08A2B : 0xFF8A8888,
                STATUS_TICKS);
    }

    /**
     * Checks clicks in priority order. The confirm popup swallows every click; an open dropdown
     * menu comes next; left clicks on the vertical or horizontal bar start a drag; left clicks in
     * the text or gutter place the caret. Only clicks that fall through reach the widgets, after
     * which pending find focus is applied.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (pendingAction != null) {
            return confirmClicked(event);
        }
        if (fileDropdown != null && fileDropdown.mouseClickedWhileOpen(event)) {
            return true;
        }
        if (event.button() == 0 && onVerticalBar(event.x(), event.y())) {
            // Clearing focus sends later keys and typed characters to the document instead of a
            // focused EditBox.
            setFocused(null);
            beginScrub(Scrubbing.VERTICAL, event.x(), event.y());
            return true;
        }
        if (event.button() == 0 && onHorizontalBar(event.x(), event.y())) {
            setFocused(null);
            beginScrub(Scrubbing.HORIZONTAL, event.x(), event.y());
            return true;
        }
        if (event.button() == 0 && inTextArea(event.x(), event.y())) {
            setFocused(null);
            int[] position = positionAt(event.x(), event.y());
            // Shift extends the selection from the existing anchor instead of collapsing it.
            document.setCaret(position[0], position[1], event.hasShiftDown());
            // A double click first places the caret, then replaces it with a word selection around
            // the clicked position.
            if (doubleClick) {
                selectWordAt(position[0], position[1]);
            }
            selecting = !doubleClick;
            ensureCaretVisible();
            syncPositionBoxes();
            return true;
        }
        boolean handled = super.mouseClicked(event, doubleClick);
        applyPendingFocus();
        syncPositionBoxes();
        return handled;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // An active scrollbar drag takes precedence over text selection. Both are ignored while
        // the prompt is showing.
        if (pendingAction == null && scrubbing != Scrubbing.NONE) {
            applyScrub(event.x(), event.y());
            return true;
        }
        if (pendingAction == null && selecting && event.button() == 0) {
            int[] position = positionAt(event.x(), event.y());
            document.setCaret(position[0], position[1], true);
            ensureCaretVisible();
            syncPositionBoxes();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Any button release ends both selection and scrollbar dragging, even when it happens outside
     * the text area.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        selecting = false;
        scrubbing = Scrubbing.NONE;
        return super.mouseReleased(event);
    }

    /**
     * Scrolls only over the text or its bars, and the popup blocks scrolling entirely. Horizontal
     * input moves 20 pixels per unit. Vertical input moves three lines per event regardless of
     * magnitude, because only its sign is used: scrollVertical 2.5 moves up 3 lines.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollHorizontal, double scrollVertical) {
        if (pendingAction != null) {
            return true;
        }
        if (fileDropdown != null && fileDropdown.mouseScrolled(mouseX, mouseY, scrollVertical)) {
            return true;
        }
        if (inTextArea(mouseX, mouseY) || onVerticalBar(mouseX, mouseY) || onHorizontalBar(mouseX, mouseY)) {
            if (scrollHorizontal != 0.0) {
                scrollX = Math.max(0, scrollX - (int) (scrollHorizontal * 20));
            }
            if (scrollVertical != 0.0) {
                scrollLine -= (int) Math.signum(scrollVertical) * 3;
            }
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollHorizontal, scrollVertical);
    }

    /**
     * Typed characters go to a focused EditBox (find, replace or a position box); otherwise they
     * are inserted into the document at the caret.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (pendingAction != null) {
            return true;
        }
        if (getFocused() instanceof EditBox) {
            return super.charTyped(event);
        }
        document.insert(event.codepointAsString());
        afterEdit();
        return true;
    }

    /**
     * Handles keys in a fixed priority: popup, dropdown, Ctrl+F and Ctrl+S, the position boxes'
     * Enter and Escape, Escape closing the find bar, the find boxes' Enter and Ctrl+H, F3 or
     * Ctrl+H, then editing shortcuts, movement, editing keys and finally Escape to close. The
     * order is what makes Escape close the find bar before it would close the screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (pendingAction != null) {
            return confirmKeyPressed(event);
        }
        if (fileDropdown != null && fileDropdown.keyPressed(event)) {
            return true;
        }
        boolean control = event.hasControlDown();

        if (control && event.input() == GLFW.GLFW_KEY_F) {
            toggleFind();
            applyPendingFocus();
            // Applied at once here, unlike the Escape and F3 paths, so Ctrl+F lands the caret in
            // the find box immediately.
            return true;
        }
        if (control && event.input() == GLFW.GLFW_KEY_S) {
            save();
            return true;
        }

        // Enter applies the typed jump and returns focus to the text; Escape only drops focus. The
        // sync after unfocusing puts the caret's real values back over anything half-typed.
        if (getFocused() == lineBox || getFocused() == columnBox) {
            if (event.input() == GLFW.GLFW_KEY_ENTER || event.input() == GLFW.GLFW_KEY_KP_ENTER) {
                if (getFocused() == lineBox) {
                    jumpToTypedLine();
                } else {
                    jumpToTypedColumn();
                }
                setFocused(null);
                syncPositionBoxes();
                return true;
            }
            if (event.input() == GLFW.GLFW_KEY_ESCAPE) {
                setFocused(null);
                syncPositionBoxes();
                return true;
            }
            return super.keyPressed(event);
        }

        if (findOpen && event.input() == GLFW.GLFW_KEY_ESCAPE) {
            toggleFind();
            return true;
        }

        // Reached only for the find or replace box, since the position boxes are handled above.
        // Enter searches forward and Shift+Enter backward.
        if (getFocused() instanceof EditBox) {
            if (event.input() == GLFW.GLFW_KEY_ENTER || event.input() == GLFW.GLFW_KEY_KP_ENTER) {
                findNext(!event.hasShiftDown());
                return true;
            }
            if (control && event.input() == GLFW.GLFW_KEY_H) {
                setFocused(replaceBox);
                return true;
            }
            return super.keyPressed(event);
        }

        // F3 or Ctrl+H opens the find bar when it is closed and otherwise searches again; Shift
        // reverses the direction.
        if (event.input() == GLFW.GLFW_KEY_F3 || (control && event.input() == GLFW.GLFW_KEY_H)) {
            if (!findOpen) {
                toggleFind();
            } else {
                findNext(!event.hasShiftDown());
            }
            return true;
        }

        if (control && editingShortcut(event)) {
            return true;
        }
        if (movementKey(event)) {
            return true;
        }
        if (editingKey(event)) {
            return true;
        }

        if (event.input() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Ctrl+Z undoes and Ctrl+Shift+Z or Ctrl+Y redo, with afterEdit run only when the history
     * actually changed. Cut copies the selection, then removes it through backspace. Every listed
     * letter returns true even when nothing happened, so the key goes no further.
     */
    private boolean editingShortcut(KeyEvent event) {
        switch (event.input()) {
            case GLFW.GLFW_KEY_Z -> {
                boolean changed = event.hasShiftDown() ? document.redo() : document.undo();
                if (changed) {
                    afterEdit();
                }
                return true;
            }
            case GLFW.GLFW_KEY_Y -> {
                if (document.redo()) {
                    afterEdit();
                }
                return true;
            }
            case GLFW.GLFW_KEY_A -> {
                document.selectAll();
                ensureCaretVisible();
                return true;
            }
            case GLFW.GLFW_KEY_C -> {
                if (document.hasSelection()) {
                    minecraft.keyboardHandler.setClipboard(document.selectedText());
                }
                return true;
            }
            case GLFW.GLFW_KEY_X -> {
                if (document.hasSelection()) {
                    minecraft.keyboardHandler.setClipboard(document.selectedText());
                    document.backspace();
                    afterEdit();
                }
                return true;
            }
            case GLFW.GLFW_KEY_V -> {
                String clipboard = minecraft.keyboardHandler.getClipboard();
                if (clipboard != null && !clipboard.isEmpty()) {
                    document.insert(clipboard);
                    afterEdit();
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Shift extends the selection. Ctrl moves by word on the arrows and to document start or end
     * on Home and End, and the page keys move by visibleLines. Unlisted keys return false before
     * any scrolling happens.
     */
    private boolean movementKey(KeyEvent event) {
        boolean extend = event.hasShiftDown();
        boolean byWord = event.hasControlDown();
        switch (event.input()) {
            case GLFW.GLFW_KEY_LEFT -> document.moveHorizontally(-1, extend, byWord);
            case GLFW.GLFW_KEY_RIGHT -> document.moveHorizontally(1, extend, byWord);
            case GLFW.GLFW_KEY_UP -> document.moveVertically(-1, extend);
            case GLFW.GLFW_KEY_DOWN -> document.moveVertically(1, extend);
            case GLFW.GLFW_KEY_PAGE_UP -> document.moveVertically(-visibleLines(), extend);
            case GLFW.GLFW_KEY_PAGE_DOWN -> document.moveVertically(visibleLines(), extend);
            case GLFW.GLFW_KEY_HOME -> {
                if (byWord) {
                    document.moveToDocumentStart(extend);
                } else {
                    document.moveToLineStart(extend);
                }
            }
            case GLFW.GLFW_KEY_END -> {
                if (byWord) {
                    document.moveToDocumentEnd(extend);
                } else {
                    document.moveToLineEnd(extend);
                }
            }
            default -> {
                return false;
            }
        }
        ensureCaretVisible();
        return true;
    }

    /**
     * These keys edit the document before the default handling, so Tab indents and Shift+Tab
     * outdents instead of moving widget focus.
     */
    private boolean editingKey(KeyEvent event) {
        switch (event.input()) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> document.newline();
            case GLFW.GLFW_KEY_BACKSPACE -> document.backspace();
            case GLFW.GLFW_KEY_DELETE -> document.deleteForward();
            case GLFW.GLFW_KEY_TAB -> {
                if (event.hasShiftDown()) {
                    document.outdent();
                } else {
                    document.indent();
                }
            }
            default -> {
                return false;
            }
        }
        afterEdit();
        return true;
    }

    /**
     * An edit can change the line count, so the gutter is remeasured with the same formula as
     * init. textLeft follows immediately so caret scrolling and the next frame use the new column
     * edge; textRight stays put.
     */
    private void afterEdit() {
        int wanted = font.width(String.valueOf(Math.max(99, document.lineCount()))) + 12;
        if (wanted != gutterWidth) {
            gutterWidth = wanted;
            textLeft = MARGIN + gutterWidth;
        }
        ensureCaretVisible();
    }

    private void ensureCaretVisible() {
        int caretLine = document.caretLine();
        if (caretLine < scrollLine) {
            scrollLine = caretLine;
        } else if (caretLine >= scrollLine + visibleLines()) {
            scrollLine = caretLine - visibleLines() + 1;
        }

        int caretX = font.width(prefix(caretLine, document.caretColumn()));
        // Floor of 20 pixels, so a collapsed layout still yields a usable scroll window.
        int available = Math.max(20, textRight - textLeft - 6);
        if (caretX - scrollX < 0) {
            scrollX = caretX;
        } else if (caretX - scrollX > available) {
            scrollX = caretX - available;
        }
        clampScroll();
        syncPositionBoxes();
    }

    /**
     * Upper bounds apply first and the floor of 0 last, so when a maximum is 0 the value lands on
     * 0.
     */
    private void clampScroll() {
        scrollLine = Math.max(0, Math.min(scrollLine, maxScrollLine()));
        scrollX = Math.max(0, Math.min(scrollX, maxScrollX()));
    }

    /**
     * With 50 lines and 20 visible, scrollLine can range over 0..30.
     */
    private int maxScrollLine() {
        return Math.max(0, document.lineCount() - visibleLines());
    }

    /**
     * contentWidth already includes 8 pixels beyond the widest line, so the caret at the end of
     * the longest line can come fully into view.
     */
    private int maxScrollX() {
        return Math.max(0, contentWidth() - textWidth());
    }

    private int textWidth() {
        return Math.max(1, textRight - textLeft);
    }

    /**
     * Measures every line only when the revision changed. Scrollbar drawing calls this each frame,
     * so without the cache the cost would grow with document size on every frame.
     */
    private int contentWidth() {
        if (contentWidthRevision != document.revision()) {
            int widest = 0;
            for (int line = 0; line < document.lineCount(); line++) {
                widest = Math.max(widest, font.width(document.line(line)));
            }
            contentWidth = widest + 8;
            contentWidthRevision = document.revision();
        }
        return contentWidth;
    }

    private int verticalTrackTop() {
        return textTop;
    }

    /**
     * Floor of 1, so the thumb ratios stay defined on a collapsed layout.
     */
    private int verticalTrackHeight() {
        return Math.max(1, textBottom - textTop);
    }

    /**
     * Thumb length is the visible fraction of the track, between MIN_THUMB and the full track: a
     * 200-pixel track with 20 of 100 lines visible gives 40 pixels. The long cast keeps track
     * times line count from overflowing.
     */
    private int verticalThumbHeight() {
        int track = verticalTrackHeight();
        if (document.lineCount() <= visibleLines()) {
            return track;
        }
        return Math.min(track,
                Math.max(MIN_THUMB, (int) ((long) track * visibleLines() / document.lineCount())));
    }

    /**
     * Maps scrollLine linearly onto the track minus the thumb: a travel of 160 and scrollLine 40
     * of a maximum 80 put the thumb 80 pixels down.
     */
    private int verticalThumbTop() {
        int span = maxScrollLine();
        if (span == 0) {
            return verticalTrackTop();
        }
        int travel = verticalTrackHeight() - verticalThumbHeight();
        return verticalTrackTop() + (int) ((long) travel * scrollLine / span);
    }

    /**
     * Same ratio as the vertical thumb but in pixels: a 300-pixel track over 900 pixels of content
     * gives a 100-pixel thumb.
     */
    private int horizontalThumbWidth() {
        int track = textWidth();
        if (contentWidth() <= track) {
            return track;
        }
        return Math.min(track, Math.max(MIN_THUMB, (int) ((long) track * track / contentWidth())));
    }

    /**
     * Maps scrollX onto the horizontal travel the same way verticalThumbTop maps scrollLine.
     */
    private int horizontalThumbLeft() {
        int span = maxScrollX();
        if (span == 0) {
            return textLeft;
        }
        int travel = textWidth() - horizontalThumbWidth();
        return textLeft + (int) ((long) travel * scrollX / span);
    }

    /**
     * The two hit tests leave out the corner square below the vertical bar, so it belongs to
     * neither bar.
     */
    private boolean onVerticalBar(double mouseX, double mouseY) {
        return mouseX >= textRight
                && mouseX < textRight + SCROLLBAR
                && mouseY >= verticalTrackTop()
                && mouseY < verticalTrackTop() + verticalTrackHeight();
    }

    private boolean onHorizontalBar(double mouseX, double mouseY) {
        return mouseY >= textBottom
                && mouseY < textBottom + SCROLLBAR
                && mouseX >= textLeft
                && mouseX < textRight;
    }

    /**
     * Grabbing the thumb keeps the grab offset; clicking elsewhere on the track centres the thumb
     * on the cursor. The scroll is applied at once, so a track click jumps straight there.
     */
    private void beginScrub(Scrubbing bar, double mouseX, double mouseY) {
        scrubbing = bar;
        if (bar == Scrubbing.VERTICAL) {
            int thumbTop = verticalThumbTop();
            boolean onThumb = mouseY >= thumbTop && mouseY < thumbTop + verticalThumbHeight();
            scrubGrab = onThumb ? (int) (mouseY - thumbTop) : verticalThumbHeight() / 2;
        } else {
            int thumbLeft = horizontalThumbLeft();
            boolean onThumb = mouseX >= thumbLeft && mouseX < thumbLeft + horizontalThumbWidth();
            scrubGrab = onThumb ? (int) (mouseX - thumbLeft) : horizontalThumbWidth() / 2;
        }
        applyScrub(mouseX, mouseY);
    }

    /**
     * Inverts the thumb mapping: thumb position over travel, times the maximum scroll, rounded,
     * then clamped so dragging past either end pins at the limit. With a travel of 160, a maximum
     * of 80, the cursor 60 pixels below the track top and a grab of 20, the position is 40 and
     * scrollLine becomes 20. Zero travel means the thumb fills the track and there is nothing to
     * scroll.
     */
    private void applyScrub(double mouseX, double mouseY) {
        if (scrubbing == Scrubbing.VERTICAL) {
            int travel = verticalTrackHeight() - verticalThumbHeight();
            if (travel <= 0) {
                return;
            }
            double position = mouseY - verticalTrackTop() - scrubGrab;
            scrollLine = (int) Math.round(position / travel * maxScrollLine());
        } else if (scrubbing == Scrubbing.HORIZONTAL) {
            int travel = textWidth() - horizontalThumbWidth();
            if (travel <= 0) {
                return;
            }
            double position = mouseX - textLeft - scrubGrab;
            scrollX = (int) Math.round(position / travel * maxScrollX());
        }
        clampScroll();
    }

    /**
     * Tracks, including the corner square, are drawn in every frame. Each thumb uses the dimmer
     * idle colour when there is nothing to scroll in its direction.
     */
    private void drawScrollbars(GuiGraphicsExtractor graphics) {
        graphics.fill(textRight, verticalTrackTop(), textRight + SCROLLBAR,
                verticalTrackTop() + verticalTrackHeight(), SCROLL_TRACK);
        graphics.fill(textLeft, textBottom, textRight, textBottom + SCROLLBAR, SCROLL_TRACK);
        graphics.fill(textRight, textBottom, textRight + SCROLLBAR, textBottom + SCROLLBAR, SCROLL_TRACK);

        int verticalColour = document.lineCount() > visibleLines() ? SCROLL_THUMB : SCROLL_THUMB_IDLE;
        graphics.fill(textRight + 1, verticalThumbTop(), textRight + SCROLLBAR - 1,
                verticalThumbTop() + verticalThumbHeight(), verticalColour);
        int horizontalColour = contentWidth() > textWidth() ? SCROLL_THUMB : SCROLL_THUMB_IDLE;
        graphics.fill(horizontalThumbLeft(), textBottom + 1,
                horizontalThumbLeft() + horizontalThumbWidth(), textBottom + SCROLLBAR - 1,
                horizontalColour);
    }

    /**
     * Includes the gutter, so a click on a line number puts the caret on that line; with no
     * horizontal scroll, positionAt then sees a negative x and picks column 0.
     */
    private boolean inTextArea(double mouseX, double mouseY) {
        return mouseX >= textLeft - gutterWidth && mouseX < textRight
                && mouseY >= textTop && mouseY < textBottom;
    }

    /**
     * The row comes from y divided by lineHeight, clamped to existing lines. The column is the
     * character boundary whose pixel x, summed one character at a time, is nearest the click. Ties
     * keep the earlier boundary, since only a strictly smaller distance wins: a click 3 pixels
     * into a 6-pixel character lands before it.
     */
    private int[] positionAt(double mouseX, double mouseY) {
        int line = Math.max(0, Math.min(document.lineCount() - 1,
                scrollLine + (int) ((mouseY - textTop) / lineHeight)));
        String text = document.line(line);
        int target = (int) (mouseX - textLeft + scrollX);
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        int x = 0;
        for (int column = 0; column <= text.length(); column++) {
            int distance = Math.abs(x - target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = column;
            }
            if (column < text.length()) {
                x += font.width(String.valueOf(text.charAt(column)));
            }
        }
        return new int[] { line, best };
    }

    /**
     * Expands left and right from the clicked position over word characters, with the start
     * clamped to the last character so a click past the line end still reaches the final word.
     * Nothing is selected only when neither the character at the click nor the one before it is a
     * word character. The anchor goes to the start and the caret to the end.
     */
    private void selectWordAt(int line, int column) {
        String text = document.line(line);
        if (text.isEmpty()) {
            return;
        }
        int start = Math.max(0, Math.min(column, text.length() - 1));
        int end = start;
        while (start > 0 && isWordCharacter(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && isWordCharacter(text.charAt(end))) {
            end++;
        }
        if (end == start) {
            return;
        }
        document.setCaret(line, start, false);
        document.setCaret(line, end, true);
    }

    /**
     * Besides letters and digits, counts the characters of resource-style identifiers such as
     * namespace:path/file.name, #tags and hyphenated names, so a double click selects such an
     * identifier whole.
     */
    private static boolean isWordCharacter(char character) {
        return Character.isLetterOrDigit(character)
                || character == '_'
                || character == '/'
                || character == ':'
                || character == '.'
                || character == '#'
                || character == '-';
    }

    /**
     * Returns the text before a column, with the column clamped to 0..length, for measuring caret
     * x in pixels.
     */
    private String prefix(int line, int column) {
        String text = document.line(line);
        return text.substring(0, Math.max(0, Math.min(column, text.length())));
    }

    /**
     * The panels are painted in the background pass, so the EditBoxes and buttons registered as
     * widgets draw over them.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        CrlEditorTheme.screen(graphics, width, height);
        drawHeader(graphics);
        drawTextArea(graphics);
        if (findOpen) {
            drawFindBar(graphics);
        }
        drawFooter(graphics);
    }

    /**
     * The dropdown menu and confirm popup are drawn after super, so they sit above every widget.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (fileDropdown != null) {
            fileDropdown.extractMenu(graphics, mouseX, mouseY);
        }
        if (pendingAction != null) {
            drawConfirm(graphics, mouseX, mouseY);
        }
    }

    /**
     * Title and source label are truncated to the space left of the dropdown, with a floor of 40
     * pixels.
     */
    private void drawHeader(GuiGraphicsExtractor graphics) {
        int titleWidth = Math.max(40, (fileDropdown == null ? width - MARGIN : fileDropdown.button().getX() - 6)
                - MARGIN);
        graphics.text(font,
                font.plainSubstrByWidth(Component.translatable(
                        "combinedresourceloader.json_editor.title",
                        target().displayName()).getString(), titleWidth),
                MARGIN,
                8,
                0xFFFFFFFF);
        graphics.text(font,
                font.plainSubstrByWidth(Component.translatable(
                        "combinedresourceloader.json_editor.source",
                        target().sourceLabel()).getString(), titleWidth),
                MARGIN,
                19,
                0xFF8A8888);
    }

    /**
     * Draws in two passes under separate scissor rectangles. The first paints row tints and
     * right-aligned line numbers across gutter and text. The second clips to the text column, so
     * horizontally scrolled text never spills into the gutter. Rows run from scrollLine and stop
     * after the last line.
     */
    private void drawTextArea(GuiGraphicsExtractor graphics) {
        int gutterLeft = textLeft - gutterWidth;
        graphics.fill(gutterLeft, textTop, textRight, textBottom, EDITOR_BG);
        graphics.fill(gutterLeft, textTop, textLeft - 4, textBottom, GUTTER_BG);
        graphics.outline(gutterLeft, textTop, textRight - gutterLeft, textBottom - textTop,
                0xFF3A3A3A);

        CrlJsonDocument.Problem failure = problem();
        int errorLine = failure == null ? -1 : failure.line() - 1;
        int visible = visibleLines();
        int caretLine = document.caretLine();

        graphics.enableScissor(gutterLeft + 1, textTop + 1, textRight - 1, textBottom - 1);
        for (int row = 0; row < visible; row++) {
            int line = scrollLine + row;
            if (line >= document.lineCount()) {
                break;
            }
            int top = textTop + row * lineHeight + 1;
            // The error tint replaces the current-line tint. The current line gets no tint while a
            // selection exists, so the selection colour shows on its own.
            if (line == errorLine) {
                graphics.fill(gutterLeft + 1, top - 1, textRight - 1, top + lineHeight - 1, ERROR_LINE);
            } else if (line == caretLine && !document.hasSelection()) {
                graphics.fill(gutterLeft + 1, top - 1, textRight - 1, top + lineHeight - 1, CURRENT_LINE);
            }
            String number = String.valueOf(line + 1);
            int numberColour = line == errorLine
                    ? ERROR_MARK
                    : line == caretLine ? GUTTER_TEXT_CURRENT : GUTTER_TEXT;
            // Numbers are right-aligned 8 pixels left of the text column.
            graphics.text(font, number, textLeft - 8 - font.width(number), top, numberColour);
        }
        graphics.disableScissor();

        graphics.enableScissor(textLeft, textTop + 1, textRight - 1, textBottom - 1);
        for (int row = 0; row < visible; row++) {
            int line = scrollLine + row;
            if (line >= document.lineCount()) {
                break;
            }
            int top = textTop + row * lineHeight + 1;
            String text = document.line(line);

            // Selection and match backgrounds are filled before the text, so the glyphs draw over
            // them.
            drawSelection(graphics, line, text, top);
            drawMatches(graphics, line, text, top);

            // Each span is drawn at the pixel width of the text before it. Spans that start at or
            // past the line end are skipped, and span ends are clipped to the line length.
            for (CrlJsonHighlighter.Span span : spansFor(line)) {
                if (span.start() >= text.length()) {
                    continue;
                }
                int end = Math.min(span.end(), text.length());
                int x = textLeft - scrollX + font.width(text.substring(0, span.start()));
                graphics.text(font, text.substring(span.start(), end), x, top, span.kind().colour());
            }

            if (line == errorLine) {
                drawErrorMark(graphics, text, failure.column(), top);
            }

            // The caret blinks with a 12-tick period, showing while ticks/6 is even, as a 1-pixel
            // bar on the caret's line.
            if (line == document.caretLine() && (ticks / 6) % 2 == 0) {
                int caretX = textLeft - scrollX + font.width(prefix(line, document.caretColumn()));
                graphics.fill(caretX, top - 1, caretX + 1, top + lineHeight - 2, 0xFFFFFFFF);
            }
        }
        graphics.disableScissor();
        drawScrollbars(graphics);
    }

    /**
     * Orders anchor and caret into first and last positions; lines in between are covered from
     * start to end. Every line except the last extends 3 pixels past its end, showing that its
     * line break is selected, and the minimum width of 1 keeps an empty selected line visible.
     */
    private void drawSelection(GuiGraphicsExtractor graphics, int line, String text, int top) {
        if (!document.hasSelection()) {
            return;
        }
        int anchorLine = document.anchorLine();
        int caretLine = document.caretLine();
        int firstLine = Math.min(anchorLine, caretLine);
        int lastLine = Math.max(anchorLine, caretLine);
        if (line < firstLine || line > lastLine) {
            return;
        }
        boolean anchorFirst = anchorLine < caretLine
                || (anchorLine == caretLine && document.anchorColumn() <= document.caretColumn());
        int firstColumn = anchorFirst ? document.anchorColumn() : document.caretColumn();
        int lastColumn = anchorFirst ? document.caretColumn() : document.anchorColumn();

        int from = line == firstLine ? firstColumn : 0;
        int to = line == lastLine ? lastColumn : text.length();
        int x0 = textLeft - scrollX + font.width(text.substring(0, Math.min(from, text.length())));
        int x1 = textLeft - scrollX + font.width(text.substring(0, Math.min(to, text.length())));
        if (line < lastLine) {
            x1 += 3;
        }
        graphics.fill(x0, top - 1, Math.max(x1, x0 + 1), top + lineHeight - 1, SELECTION);
    }

    /**
     * Highlights every non-overlapping occurrence on the line, matched case-insensitively through
     * Locale.ROOT lowercasing. The search resumes after each match, so "aa" in "aaa" marks only
     * the first two characters.
     */
    private void drawMatches(GuiGraphicsExtractor graphics, int line, String text, int top) {
        if (!findOpen || findQuery.isEmpty()) {
            return;
        }
        String haystack = text.toLowerCase(Locale.ROOT);
        String needle = findQuery.toLowerCase(Locale.ROOT);
        int index = haystack.indexOf(needle);
        while (index >= 0) {
            int x0 = textLeft - scrollX + font.width(text.substring(0, index));
            int x1 = textLeft - scrollX + font.width(text.substring(0, index + needle.length()));
            graphics.fill(x0, top - 1, Math.max(x1, x0 + 1), top + lineHeight - 1, MATCH);
            index = haystack.indexOf(needle, index + needle.length());
        }
    }

    /**
     * Underlines the token around the reported column, scanning right from it and left from the
     * character before it until a delimiter. A column just after a token therefore marks that
     * token, and a single character is marked when both sides are delimiters. The underline is at
     * least 4 pixels wide, so an error at the end of a line stays visible.
     */
    private void drawErrorMark(GuiGraphicsExtractor graphics, String text, int column, int top) {
        int at = Math.max(0, Math.min(column - 1, text.length()));
        int end = at;
        while (end < text.length() && !isDelimiter(text.charAt(end))) {
            end++;
        }
        int start = at;
        while (start > 0 && !isDelimiter(text.charAt(start - 1))) {
            start--;
        }
        if (end == start) {
            end = Math.min(text.length(), start + 1);
        }
        int x0 = textLeft - scrollX + font.width(text.substring(0, start));
        int x1 = textLeft - scrollX + font.width(text.substring(0, end));
        graphics.fill(x0, top + lineHeight - 2, Math.max(x1, x0 + 4), top + lineHeight - 1, ERROR_MARK);
    }

    /**
     * JSON structural characters and whitespace. Quotes are not included, so a quoted string is
     * underlined together with its quotes.
     */
    private static boolean isDelimiter(char character) {
        return Character.isWhitespace(character)
                || character == ','
                || character == ':'
                || character == '{'
                || character == '}'
                || character == '['
                || character == ']';
    }

    /**
     * Only the background strip and top border are drawn here; the find widgets render over it.
     */
    private void drawFindBar(GuiGraphicsExtractor graphics) {
        int barTop = height - FOOTER_HEIGHT - FIND_HEIGHT;
        graphics.fill(0, barTop, width, barTop + FIND_HEIGHT, 0xFF161515);
        graphics.fill(0, barTop, width, barTop + 1, 0xFF3A3A3A);
    }

    /**
     * Status precedence: a live status message comes first, then the validation problem, then
     * nothing. When the problem text does not fit before the Find button, a shorter line-only
     * message is used, and truncation trims anything still too wide. A dirty document shows an
     * orange asterisk at the far left.
     */
    private void drawFooter(GuiGraphicsExtractor graphics) {
        int footerTop = height - FOOTER_HEIGHT;
        graphics.fill(0, footerTop, width, height, 0xFF161515);
        graphics.fill(0, footerTop, width, footerTop + 1, 0xFF3A3A3A);

        int textY = footerTop + (FOOTER_HEIGHT - font.lineHeight) / 2;
        String lineLabel = Component.translatable(
                "combinedresourceloader.json_editor.line").getString();
        String columnLabel = Component.translatable(
                "combinedresourceloader.json_editor.column").getString();
        graphics.text(font, lineLabel, MARGIN, textY, 0xFF8A8888);
        // The column label is placed from the column box's actual x, so it stays aligned with
        // buildPositionBoxes.
        if (columnBox != null) {
            graphics.text(font, columnLabel,
                    columnBox.getX() - font.width(columnLabel) - 4,
                    textY,
                    0xFF8A8888);
        }

        CrlJsonDocument.Problem failure = problem();
        Component shown = null;
        int colour;
        if (statusTicks > 0) {
            shown = status;
            colour = statusColour;
        } else if (failure != null) {
            shown = Component.translatable(
                    "combinedresourceloader.json_editor.invalid_at",
                    failure.line(), failure.message());
            colour = 0xFFC8503C;
        } else {
            colour = 0xFF8A8888;
        }

        int statusX = columnBox == null ? MARGIN : columnBox.getX() + columnBox.getWidth() + 8;
        int available = Math.max(0, findButton.getX() - statusX - 6);
        String statusText = shown == null ? "" : shown.getString();
        // The short form applies only to the validation message; a status message that does not
        // fit is just truncated.
        if (failure != null && statusTicks == 0 && font.width(statusText) > available) {
            statusText = Component.translatable(
                    "combinedresourceloader.json_editor.invalid_line",
                    failure.line()).getString();
        }
        if (!statusText.isEmpty() && available > 0) {
            graphics.text(font, font.plainSubstrByWidth(statusText, available), statusX, textY, colour);
        }

        if (document.isDirty()) {
            graphics.text(font, "*", 4, textY, 0xFFE08A2B);
        }
    }

    private int confirmLeft() {
        return width / 2 - CONFIRM_WIDTH / 2;
    }

    private int confirmTop() {
        return height / 2 - CONFIRM_HEIGHT / 2;
    }

    /**
     * Returns {x, y, width, height} for button 0 (Save), 1 (Discard) and 2 (Cancel), in three
     * equal columns with 4-pixel gaps inside 12-pixel padding on the popup's bottom row. With
     * CONFIRM_WIDTH 280, the inner width is 256 and each button is 82 pixels. Click testing and
     * drawing share this, so they stay in step.
     */
    private int[] confirmButton(int index) {
        int inner = CONFIRM_WIDTH - 24;
        int buttonWidth = (inner - 8) / 3;
        int x = confirmLeft() + 12 + index * (buttonWidth + 4);
        return new int[] {
                x,
                confirmTop() + CONFIRM_HEIGHT - 12 - BUTTON_HEIGHT,
                buttonWidth,
                BUTTON_HEIGHT
        };
    }

    /**
     * Consumes every click while the popup is up, including misses and non-left buttons, so
     * nothing underneath reacts.
     */
    private boolean confirmClicked(MouseButtonEvent event) {
        if (event.button() != 0) {
            return true;
        }
        for (int index = 0; index < 3; index++) {
            int[] bounds = confirmButton(index);
            if (event.x() >= bounds[0] && event.x() < bounds[0] + bounds[2]
                    && event.y() >= bounds[1] && event.y() < bounds[1] + bounds[3]) {
                chooseConfirm(index);
                return true;
            }
        }
        return true;
    }

    /**
     * Escape cancels and Enter saves; every other key is swallowed.
     */
    private boolean confirmKeyPressed(KeyEvent event) {
        if (event.input() == GLFW.GLFW_KEY_ESCAPE) {
            chooseConfirm(2);
            return true;
        }
        if (event.input() == GLFW.GLFW_KEY_ENTER || event.input() == GLFW.GLFW_KEY_KP_ENTER) {
            chooseConfirm(0);
            return true;
        }
        return true;
    }

    /**
     * Clears pendingAction before acting, so the popup closes and the action cannot run twice.
     * Save runs the action only when saving left the document clean; an invalid document or a
     * failed write keeps the user on this file with the caret on the problem or an error status.
     * Discard runs the action without saving, and Cancel drops it.
     */
    private void chooseConfirm(int index) {
        Runnable action = pendingAction;
        pendingAction = null;
        switch (index) {
            case 0 -> {
                save();
                if (!document.isDirty() && action != null) {
                    action.run();
                }
            }
            case 1 -> {
                if (action != null) {
                    action.run();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Dims the whole screen with a translucent black fill, then draws the popup with its title,
     * the message wrapped to the inner width, and the three buttons. The popup uses confirmButton,
     * the same geometry as confirmClicked.
     */
    private void drawConfirm(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.nextStratum();
        graphics.fill(0, 0, width, height, 0xA0000000);
        int left = confirmLeft();
        int top = confirmTop();
        CrlEditorTheme.popup(graphics, left, top, CONFIRM_WIDTH, CONFIRM_HEIGHT);
        graphics.centeredText(font,
                Component.translatable("combinedresourceloader.json_editor.unsaved.title"),
                width / 2,
                top + 14,
                0xFFFFFFFF);

        int messageY = top + 30;
        for (FormattedCharSequence part : font.split(Component.translatable(
                "combinedresourceloader.json_editor.unsaved.message",
                target().displayName()), CONFIRM_WIDTH - 24)) {
            graphics.text(font, part, left + 12, messageY, 0xFF8A8888);
            messageY += font.lineHeight;
        }

        Component[] labels = {
                Component.translatable("combinedresourceloader.json_editor.unsaved.save"),
                Component.translatable("combinedresourceloader.json_editor.unsaved.discard"),
                CommonComponents.GUI_CANCEL
        };
        for (int index = 0; index < labels.length; index++) {
            int[] bounds = confirmButton(index);
            boolean hovered = mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2]
                    && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3];
            // The Save button is drawn in the primary accent colour, and its border stays lit
            // whether or not it is hovered.
            int background = index == 0
                    ? hovered ? 0xFFA37817 : 0xFF8A6512
                    : hovered ? 0xFF202020 : 0xFF202020;
            int border = index == 0
                    ? 0xFFD9A441
                    : hovered ? 0xFF8A8A8A : 0xFF3A3A3A;
            graphics.fill(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], background);
            graphics.outline(bounds[0], bounds[1], bounds[2], bounds[3], border);
            String label = font.plainSubstrByWidth(labels[index].getString(), bounds[2] - 4);
            graphics.text(font,
                    label,
                    bounds[0] + (bounds[2] - font.width(label)) / 2,
                    bounds[1] + (bounds[3] - font.lineHeight) / 2 + 1,
                    index == 0 ? 0xFFFFF0CC : 0xFFC8C6C6);
        }
    }

    /**
     * Returning false keeps the game running behind the editor instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
