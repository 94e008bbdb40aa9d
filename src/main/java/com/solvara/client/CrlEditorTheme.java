/*
 * Paints editor backgrounds and widget frames. screen and sectionHeader use plain fills and
 * outlines. panel, button, field and tab go through nineSlice, each picking a source row from its
 * state; checkbox picks a column instead, and popup layers a fill over a panel. nineSlice hands
 * pixel rectangles to blit, which turns them into normalized texture coordinates and skips empty
 * pieces. The public int constants are ARGB colors exposed for other code.
 */
package com.solvara.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Shared widget chrome drawn from the textures under textures/gui/chrome.
 *
 * Buttons, fields, tabs and panels are drawn as nine-slices; each state of a
 * widget occupies its own row in the texture.
 */
public final class CrlEditorTheme {
    /**
     * Each row index selects a 12-pixel band of the button texture, counted from the top in
     * declaration order.
     */
    public enum ButtonState {
        NORMAL(0), HOVERED(1), PRESSED(2), DISABLED(3);

        private final int row;
        ButtonState(int row) { this.row = row; }
    }

    /**
     * Each column index selects an equal-width vertical strip of the checkbox texture.
     */
    public enum CheckboxState {
        UNCHECKED(0), CHECKED(1), MIXED(2);

        private final int column;
        CheckboxState(int column) { this.column = column; }
    }

    private static final Identifier BUTTON = Identifier.parse("combinedresourceloader:textures/gui/chrome/button.png");
    private static final Identifier FIELD = Identifier.parse("combinedresourceloader:textures/gui/chrome/field.png");
    private static final Identifier TAB = Identifier.parse("combinedresourceloader:textures/gui/chrome/tab.png");
    private static final Identifier PANEL = Identifier.parse("combinedresourceloader:textures/gui/chrome/panel.png");
    private static final Identifier CHECKBOX = Identifier.parse("combinedresourceloader:textures/gui/chrome/checkbox.png");

    /**
     * Source sizes in texture pixels; texture coordinates are divided by these, so they must match
     * the PNG dimensions or sampling drifts off the intended regions.
     */
    private static final int BUTTON_WIDTH = 20;
    private static final int BUTTON_ROW_HEIGHT = 12;
    private static final int FIELD_WIDTH = 20;
    private static final int FIELD_ROW_HEIGHT = 12;
    private static final int TAB_WIDTH = 20;
    private static final int TAB_ROW_HEIGHT = 12;
    private static final int PANEL_WIDTH = 24;
    private static final int PANEL_HEIGHT = 16;
    private static final int CHECKBOX_SIZE = 12;

    public static final int TEXT = 0xFFD0CECE;
    public static final int TEXT_BRIGHT = 0xFFFFFFFF;
    public static final int TEXT_DIM = 0xFF898787;
    public static final int HEADER = 0xFFAAA8A8;
    public static final int ACCENT = 0xFF87B6EA;
    public static final int GREEN = 0xFF79C96B;
    public static final int RED = 0xFFE06060;
    public static final int GOLD = 0xFFD9A441;
    public static final int VIEWPORT = 0xFF17181A;
    public static final int POPUP = 0xF018191A;

    private CrlEditorTheme() {}

    public static void screen(GuiGraphicsExtractor graphics, int width, int height) {
        // Three horizontal bands; at height 300 they cover rows 0-100, 100-200 and 200-300, and
        // Math.max keeps the top and middle bands at least one row each on tiny screens.
        int top = Math.max(1, height / 3);
        graphics.fill(0, 0, width, top, 0xFF171817);
        graphics.fill(0, top, width, Math.max(top + 1, height - top), 0xFF1A1B1A);
        graphics.fill(0, Math.max(top + 1, height - top), width, height, 0xFF151615);
    }

    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // The panel texture is one 24x16 image, so its full height serves as the only row.
        nineSlice(graphics, PANEL, x, y, width, height, PANEL_WIDTH, PANEL_HEIGHT, 0, PANEL_HEIGHT, 4);
    }

    public static void sectionHeader(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // Fills the interior inset by one pixel, outlines the edge, then draws a 1-pixel line
        // along the inner bottom edge.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF1D1E1D);
        graphics.outline(x, y, width, height, 0xFF454545);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0xFF292B2A);
    }

    public static void button(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ButtonState state) {
        // The expected texture height is 12 times the number of states (48); HOVERED samples v
        // from 12 to 24, so adding a state changes how every row is read.
        nineSlice(graphics, BUTTON, x, y, width, height, BUTTON_WIDTH,
                BUTTON_ROW_HEIGHT * ButtonState.values().length,
                state.row * BUTTON_ROW_HEIGHT,
                state.row * BUTTON_ROW_HEIGHT + BUTTON_ROW_HEIGHT, 4);
    }

    public static void field(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean focused) {
        // Field and tab textures hold two rows: row 0 for unfocused or inactive, row 1 for focused
        // or active.
        int row = focused ? 1 : 0;
        nineSlice(graphics, FIELD, x, y, width, height, FIELD_WIDTH, FIELD_ROW_HEIGHT * 2,
                row * FIELD_ROW_HEIGHT, row * FIELD_ROW_HEIGHT + FIELD_ROW_HEIGHT, 4);
    }

    public static void tab(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean active) {
        int row = active ? 1 : 0;
        nineSlice(graphics, TAB, x, y, width, height, TAB_WIDTH, TAB_ROW_HEIGHT * 2,
                row * TAB_ROW_HEIGHT, row * TAB_ROW_HEIGHT + TAB_ROW_HEIGHT, 4);
    }

    public static void checkbox(GuiGraphicsExtractor graphics, int x, int y, int size, CheckboxState state) {
        // Checkbox states sit side by side as columns of the texture
        float u0 = (float) state.column / CheckboxState.values().length;
        float u1 = (float) (state.column + 1) / CheckboxState.values().length;
        // The full texture height is used, so CHECKED spans u from 1/3 to 2/3 and v from 0 to 1.
        graphics.blit(CHECKBOX, x, y, x + size, y + size, u0, u1, 0f, 1f);
    }

    public static void popup(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        panel(graphics, x, y, width, height);
        // The fill is inset by 4 pixels, the panel's nine-slice border, so the frame edges stay
        // visible around it.
        graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, POPUP);
    }

    private static void nineSlice(GuiGraphicsExtractor graphics, Identifier atlas, int x, int y,
                                  int width, int height, int sourceWidth, int sourceHeight,
                                  int sourceTop, int sourceBottom, int border) {
        // Nothing is drawn for empty or negative sizes.
        if (width <= 0 || height <= 0) return;
        int sourceLeft = 0;
        int sourceRight = sourceWidth;
        // The source border is capped at half the source size. For a HOVERED button with border 4
        // this gives source columns 0-4, 4-16 and 16-20, and rows 12-16, 16-20 and 20-24.
        int sourceCenterLeft = Math.min(border, sourceWidth / 2);
        int sourceCenterRight = Math.max(sourceCenterLeft, sourceWidth - border);
        int sourceCenterTop = Math.min(sourceTop + border, sourceBottom);
        int sourceCenterBottom = Math.max(sourceCenterTop, sourceBottom - border);

        // Target corners also shrink to half the target size: a 60x20 button gets 4-pixel corners,
        // while a 6-wide one gets 3-pixel corners that squeeze the 4-pixel source corners.
        int cornerWidth = Math.min(border, width / 2);
        int cornerHeight = Math.min(border, height / 2);
        int centerLeft = x + cornerWidth;
        int centerRight = x + width - cornerWidth;
        int right = x + width;
        int centerTop = y + cornerHeight;
        int centerBottom = y + height - cornerHeight;
        int bottom = y + height;

        // Nine pieces in row order: corners are copied at their size, edge pieces stretch along
        // one axis, and the center stretches along both.
        blit(graphics, atlas, x, y, centerLeft, centerTop, sourceLeft, sourceTop, sourceCenterLeft, sourceCenterTop, sourceWidth, sourceHeight);
        blit(graphics, atlas, centerLeft, y, centerRight, centerTop, sourceCenterLeft, sourceTop, sourceCenterRight, sourceCenterTop, sourceWidth, sourceHeight);
        blit(graphics, atlas, centerRight, y, right, centerTop, sourceCenterRight, sourceTop, sourceRight, sourceCenterTop, sourceWidth, sourceHeight);
        blit(graphics, atlas, x, centerTop, centerLeft, centerBottom, sourceLeft, sourceCenterTop, sourceCenterLeft, sourceCenterBottom, sourceWidth, sourceHeight);
        blit(graphics, atlas, centerLeft, centerTop, centerRight, centerBottom, sourceCenterLeft, sourceCenterTop, sourceCenterRight, sourceCenterBottom, sourceWidth, sourceHeight);
        blit(graphics, atlas, centerRight, centerTop, right, centerBottom, sourceCenterRight, sourceCenterTop, sourceRight, sourceCenterBottom, sourceWidth, sourceHeight);
        blit(graphics, atlas, x, centerBottom, centerLeft, bottom, sourceLeft, sourceCenterBottom, sourceCenterLeft, sourceBottom, sourceWidth, sourceHeight);
        blit(graphics, atlas, centerLeft, centerBottom, centerRight, bottom, sourceCenterLeft, sourceCenterBottom, sourceCenterRight, sourceBottom, sourceWidth, sourceHeight);
        blit(graphics, atlas, centerRight, centerBottom, right, bottom, sourceCenterRight, sourceCenterBottom, sourceRight, sourceBottom, sourceWidth, sourceHeight);
    }

    /**
     * Turns pixel rectangles into 0..1 fractions of the whole texture, which graphics.blit takes
     * as texture coordinates.
     */
    private static void blit(GuiGraphicsExtractor graphics, Identifier atlas, int x1, int y1, int x2, int y2,
                             int u1, int v1, int u2, int v2, int textureWidth, int textureHeight) {
        // Skips empty pieces; at width 1 the corner width is 0, so the left and right columns
        // vanish and only the one-pixel center column is drawn.
        if (x2 <= x1 || y2 <= y1 || u2 <= u1 || v2 <= v1) return;
        graphics.blit(atlas, x1, y1, x2, y2, (float) u1 / textureWidth, (float) u2 / textureWidth,
                (float) v1 / textureHeight, (float) v2 / textureHeight);
    }
}
