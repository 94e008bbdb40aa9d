/*
 * Holds the shared ARGB colours and stateless drawing helpers for the CRL screens. panel, well and
 * field fill a rectangle and then outline it; rule draws a one-pixel divider. icon first asks
 * sheetIndex for a cell on an 8×2 texture sheet and blits that cell scaled into the requested box.
 * When there is no cell, it draws the glyph from plain fills, the Bresenham-style line helper and
 * the corner-less ring helper.
 */
package com.solvara.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Colours and glyphs shared by the CRL screens.
 */
public final class CrlUi {
    public static final int SCREEN_BG = 0xFF1B1C1A;
    public static final int SCREEN_EDGE = 0xFF121312;
    public static final int PANEL_BG = 0xFF161515;
    public static final int PANEL_BORDER = 0xFF3A3A3A;
    public static final int HEADER = 0xFF989696;
    public static final int TEXT = 0xFFC8C6C6;
    public static final int TEXT_DIM = 0xFF8A8888;
    public static final int TEXT_BRIGHT = 0xFFFFFFFF;
    public static final int BTN_BG = 0xFF202020;
    public static final int BTN_BG_HOVER = 0xFF202020;
    public static final int BTN_BG_DISABLED = 0xFF1A1A1A;
    public static final int BTN_BORDER = 0xFF3A3A3A;
    public static final int BTN_BORDER_HOVER = 0xFF8A8A8A;
    public static final int BTN_BORDER_DISABLED = 0xFF2A2A2A;
    public static final int BTN_TEXT_DISABLED = 0xFF5E5C5C;
    public static final int ON_BG = 0xFF24401F;
    public static final int ON_BORDER = 0xFF4C8F3F;
    public static final int ON_TEXT = 0xFFA8D89A;
    public static final int FIELD_BG = 0xFF1B1B1A;
    public static final int FIELD_BORDER = 0xFF3A3A3A;
    public static final int FIELD_BORDER_FOCUS = 0xFF8A8A8A;
    public static final int ACCENT = 0xFF3F6FA8;
    public static final int GOLD_BG = 0xFF8A6512;
    public static final int GOLD_BORDER = 0xFFD9A441;
    public static final int GREEN = 0xFF5FA84F;
    public static final int RED = 0xFFC8503C;
    public static final int ORANGE = 0xFFE08A2B;

    public static final int WAVE = 0xFF6D91B0;
    public static final int WAVE_SELECTED = 0xFFA8C8E0;
    public static final int WELL_BG = 0xFF1C1E1D;

    private CrlUi() {
    }

    /**
     * w and h are a size, not end coordinates. The outline is drawn after the fill so the border
     * sits on top of the fill's edge pixels.
     */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL_BG);
        g.outline(x, y, w, h, PANEL_BORDER);
    }

    /**
     * Same layout as panel, but with the well background and an outline colour that has no named
     * constant.
     */
    public static void well(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, WELL_BG);
        g.outline(x, y, w, h, 0xFF232B34);
    }

    /**
     * The only difference from panel-style boxes is the border, which switches to
     * FIELD_BORDER_FOCUS while focused is true.
     */
    public static void field(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
        g.fill(x, y, x + w, y + h, FIELD_BG);
        g.outline(x, y, w, h, focused ? FIELD_BORDER_FOCUS : FIELD_BORDER);
    }

    /**
     * Draws a one-pixel-high strip w pixels wide starting at (x, y).
     */
    public static void rule(GuiGraphicsExtractor g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, 0xFF232B34);
    }

    /**
     * Glyphs are chosen by name in sheetIndex and icon, never by ordinal, so reordering these
     * constants does not change what is drawn.
     */
    public enum Icon {
        PLAY, PAUSE, STOP, LOOP, UNDO, REDO, ZOOM_IN, ZOOM_OUT,
        CUT, COPY, PASTE, DELETE, SILENCE, NORMALIZE, REVERSE, MONO,
        IMPORT, ADD, TRIM, SEARCH, SAVE, CHECK
    }

    // Glyph sheet used for the icons that have a drawn texture.
    private static final Identifier ICON_SHEET = Identifier.parse("combinedresourceloader:textures/gui/audio_icons.png");

    /**
     * The sheet is cut into 8 columns × 2 rows, 16 equal cells, so every index returned by
     * sheetIndex must lie in 0–15.
     */
    private static final int SHEET_COLUMNS = 8;
    private static final int SHEET_ROWS = 2;

    // Cell index on the glyph sheet, or -1 when the icon is drawn by hand.
    private static int sheetIndex(Icon icon) {
        // Fifteen icons map to sheet cells. ZOOM_IN, ZOOM_OUT, MONO, ADD, TRIM, SAVE and CHECK
        // fall to -1 and are drawn by hand.
        return switch (icon) {
            case PLAY -> 8;
            case PAUSE -> 9;
            case STOP -> 10;
            case LOOP -> 11;
            case UNDO -> 12;
            case REDO -> 13;
            case CUT -> 0;
            case COPY -> 1;
            case PASTE -> 2;
            case DELETE -> 3;
            case SILENCE -> 4;
            case NORMALIZE -> 5;
            case REVERSE -> 6;
            case IMPORT -> 14;
            case SEARCH -> 15;
            default -> -1;
        };
    }

    /**
     * Integer line stepping that plots one pixel per step, and works in any direction through sx
     * and sy. err tracks dx - dy. For example, (0,0)→(2,1) starts with err 1 and plots (0,0), then
     * (1,0) with err 0, then (2,1).
     */
    private static void line(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int c) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            g.fill(x0, y0, x0 + 1, y0 + 1, c);
            // The check comes after plotting, so both endpoints are drawn and a zero-length line
            // still plots one pixel.
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Four fills outline a size×size square but skip the four corner pixels, which gives slightly
     * rounded corners.
     */
    private static void ring(GuiGraphicsExtractor g, int x, int y, int size, int c) {
        g.fill(x + 1, y, x + size - 1, y + 1, c);
        g.fill(x + 1, y + size - 1, x + size - 1, y + size, c);
        g.fill(x, y + 1, x + 1, y + size - 1, c);
        g.fill(x + size - 1, y + 1, x + size, y + size - 1, c);
    }

    /** Draws an icon in a `size`×`size` box; hand-drawn glyphs use the given ARGB colour. */
    public static void icon(GuiGraphicsExtractor g, Icon icon, int x, int y, int size, int color) {
        int sheet = sheetIndex(icon);
        if (sheet >= 0) {
            // Converts the cell index to a column and row. For example, REDO's 13 gives column 5
            // and row 1, so u runs 0.625–0.75 and v runs 0.5–1.0, and that cell is stretched over
            // the whole size×size box.
            int sx = sheet % SHEET_COLUMNS;
            int sy = sheet / SHEET_COLUMNS;
            g.blit(ICON_SHEET, x, y, x + size, y + size,
                    sx / (float) SHEET_COLUMNS, (sx + 1) / (float) SHEET_COLUMNS,
                    sy / (float) SHEET_ROWS, (sy + 1) / (float) SHEET_ROWS);
            // Textured icons return here, so the color argument only affects hand-drawn glyphs.
            return;
        }
        // Offsets such as s - 6 in NORMALIZE need at least 6 pixels to stay inside the glyph.
        // Below that, the glyph is drawn at 6 pixels and extends past the requested box; for
        // example, size 4 draws with s = 6 and mid = 3.
        int s = Math.max(6, size); // drawing space, at least 6 pixels
        int mid = s / 2;
        switch (icon) {
            case PLAY -> {
                // Each column i runs from y+i to y+s-i, so the columns shrink toward a point on
                // the right. For s = 8 the columns are 8, 6, 4 and 2 pixels tall.
                for (int i = 0; i <= mid; i++) {
                    g.fill(x + 1 + i, y + i, x + 2 + i, y + s - i, color);
                }
            }
            // Two 2-pixel-wide bars, each inset one pixel from its side.
            case PAUSE -> {
                g.fill(x + 1, y, x + 3, y + s, color);
                g.fill(x + s - 3, y, x + s - 1, y + s, color);
            }
            case STOP -> g.fill(x + 1, y + 1, x + s - 1, y + s - 1, color);
            case LOOP -> {
                g.fill(x, y + 1, x + s - 2, y + 2, color);         // top edge
                g.fill(x + 2, y + s - 2, x + s, y + s - 1, color); // bottom edge
                g.fill(x, y + 1, x + 1, y + s - 3, color);          // left edge
                g.fill(x + s - 1, y + 3, x + s, y + s - 1, color);  // right edge
                line(g, x + s - 3, y, x + s - 1, y + 2, color);     // arrowhead ↗
                line(g, x + 2, y + s - 3, x, y + s - 1, color);
            }
            // UNDO and REDO share one mirrored shape. The tip is on the left for UNDO and on the
            // right for REDO, a shaft s-3 long runs along the middle row, and two 3-pixel
            // diagonals from the tip form the head. For example, with s = 10 the UNDO strokes run
            // from (x+1, y+5) to (x+4, y+2) and to (x+4, y+8).
            case UNDO, REDO -> {
                boolean undo = icon == Icon.UNDO;
                int tipX = undo ? x + 1 : x + s - 2;
                int bodyFrom = undo ? x + 1 : x + 2;
                g.fill(bodyFrom, y + mid, bodyFrom + s - 3, y + mid + 1, color);
                line(g, tipX, y + mid, tipX + (undo ? 3 : -3), y + mid - 3, color);
                line(g, tipX, y + mid, tipX + (undo ? 3 : -3), y + mid + 3, color);
            }
            // A centred horizontal bar; ZOOM_IN adds a vertical bar to make a plus.
            case ZOOM_IN, ZOOM_OUT -> {
                g.fill(x + 1, y + mid, x + s - 1, y + mid + 1, color);
                if (icon == Icon.ZOOM_IN) {
                    g.fill(x + mid, y + 1, x + mid + 1, y + s - 1, color);
                }
            }
            // Two crossing diagonals with a 2×2 block at each lower end.
            case CUT -> {
                line(g, x + 1, y, x + s - 2, y + s - 3, color);
                line(g, x + s - 2, y, x + 1, y + s - 3, color);
                g.fill(x, y + s - 3, x + 2, y + s - 1, color);
                g.fill(x + s - 2, y + s - 3, x + s, y + s - 1, color);
            }
            // Two rings of side s-2, offset by 2 pixels, overlap diagonally and together fill the
            // s box.
            case COPY -> {
                ring(g, x, y, s - 2, color);
                ring(g, x + 2, y + 2, s - 2, color);
            }
            case PASTE -> {
                ring(g, x, y + 1, s - 1, color);
                g.fill(x + mid - 2, y, x + mid + 2, y + 2, color); // clip
            }
            // Drawn from top to bottom: a lid bar, a handle above its middle, two sides, a base
            // and a centre stroke.
            case DELETE -> {
                g.fill(x, y + 1, x + s, y + 2, color);
                g.fill(x + mid - 1, y, x + mid + 2, y + 1, color);
                g.fill(x + 1, y + 2, x + 2, y + s, color);
                g.fill(x + s - 2, y + 2, x + s - 1, y + s, color);
                g.fill(x + 1, y + s - 1, x + s - 1, y + s, color);
                g.fill(x + mid, y + 3, x + mid + 1, y + s - 2, color);
            }
            // A flat line with a 5-pixel tick near each end.
            case SILENCE -> {
                g.fill(x, y + mid, x + s, y + mid + 1, color);
                g.fill(x + 1, y + mid - 2, x + 2, y + mid + 3, color);
                g.fill(x + s - 2, y + mid - 2, x + s - 1, y + mid + 3, color);
            }
            // A top line over three bars rising from the bottom, 4, 6 and 3 pixels tall. The
            // 6-pixel bar is why s has a minimum of 6.
            case NORMALIZE -> {
                g.fill(x, y + 1, x + s, y + 2, color);
                g.fill(x + 1, y + s - 4, x + 3, y + s, color);
                g.fill(x + mid - 1, y + s - 6, x + mid + 1, y + s, color);
                g.fill(x + s - 3, y + s - 3, x + s - 1, y + s, color);
            }
            // Two opposed arrows: the upper one points left and the lower one points right.
            case REVERSE -> {
                g.fill(x + 2, y + mid - 2, x + s, y + mid - 1, color);
                line(g, x + 2, y + mid - 2, x + 4, y + mid - 4, color);
                line(g, x + 2, y + mid - 2, x + 4, y + mid, color);
                g.fill(x, y + mid + 2, x + s - 2, y + mid + 3, color);
                line(g, x + s - 2, y + mid + 2, x + s - 4, y + mid, color);
                line(g, x + s - 2, y + mid + 2, x + s - 4, y + mid + 4, color);
            }
            case MONO -> ring(g, x + 1, y + 1, s - 2, color); // a single node
            case IMPORT -> {
                g.fill(x + mid, y, x + mid + 1, y + s - 3, color);             // shaft
                line(g, x + mid, y + s - 3, x + mid - 3, y + s - 6, color);    // arrowhead
                line(g, x + mid, y + s - 3, x + mid + 3, y + s - 6, color);
                g.fill(x, y + s - 1, x + s, y + s, color);                     // the tray
            }
            case ADD -> {
                g.fill(x + 1, y + mid, x + s - 1, y + mid + 1, color);
                g.fill(x + mid, y + 1, x + mid + 1, y + s - 1, color);
            }
            case TRIM -> {
                g.fill(x + 1, y + 1, x + 2, y + s - 1, color);                 // left crop mark
                g.fill(x + s - 2, y + 1, x + s - 1, y + s - 1, color);         // right crop mark
                g.fill(x + 2, y + mid, x + s - 2, y + mid + 1, color);         // the kept span
            }
            case SEARCH -> {
                ring(g, x, y, s - 2, color);                                   // the lens
                line(g, x + s - 3, y + s - 3, x + s - 1, y + s - 1, color);   // the handle
            }
            case SAVE -> {
                ring(g, x, y, s, color);                                       // the frame
                g.fill(x + 2, y, x + s - 2, y + 3, color);                     // shutter above it
                g.fill(x + 2, y + s - 4, x + s - 2, y + s - 1, color);         // the label
            }
            // Two strokes that meet at (x+mid-1, y+s-2) and form a tick mark.
            case CHECK -> {
                line(g, x + 1, y + mid, x + mid - 1, y + s - 2, color);
                line(g, x + mid - 1, y + s - 2, x + s - 1, y + 1, color);
            }
        }
    }
}
