/*
 * Draws small editor icons as filled pixel rectangles instead of textures. Each Icon constant
 * stores its strokes as flat groups of four grid coordinates. draw fits a square of at least 5
 * pixels into the given rectangle and adds the fills for SOLID and CHECKER. It then scales each
 * stroke's end points from the 0..10 grid into that square and rasterises the stroke with line,
 * one pixel at a time.
 */
package com.solvara.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The model editor's toolbar and panel icons, drawn as vector strokes so they need no texture.
 */
public final class CrlEditorIcons {
    /**
     * Each icon is a list of strokes x0, y0, x1, y1 on a 0..10 grid; SOLID and CHECKER also fill
     * squares.
     */
    public enum Icon {
        SELECT(2, 1, 2, 8, 2, 1, 7, 6, 7, 6, 4, 6, 2, 8, 4, 6, 4, 6, 6, 9),
        MOVE(5, 0, 5, 10, 0, 5, 10, 5, 5, 0, 3, 2, 5, 0, 7, 2, 5, 10, 3, 8, 5, 10, 7, 8,
                0, 5, 2, 3, 0, 5, 2, 7, 10, 5, 8, 3, 10, 5, 8, 7),
        SCALE(0, 5, 0, 10, 0, 10, 5, 10, 5, 10, 5, 5, 5, 5, 0, 5, 4, 6, 10, 0, 10, 0, 6, 0, 10, 0, 10, 4),
        ROTATE(3, 1, 7, 1, 7, 1, 9, 3, 9, 3, 9, 7, 9, 7, 7, 9, 7, 9, 3, 9, 3, 9, 1, 7, 1, 7, 1, 4,
                1, 4, 0, 2, 1, 4, 3, 3),
        CUBE_ADD(0, 3, 5, 3, 5, 3, 5, 8, 5, 8, 0, 8, 0, 8, 0, 3, 0, 3, 2, 1, 2, 1, 7, 1, 7, 1, 5, 3,
                7, 1, 7, 5, 8, 6, 8, 10, 6, 8, 10, 8),
        FOLDER_ADD(0, 2, 3, 2, 3, 2, 4, 3, 4, 3, 10, 3, 10, 3, 10, 9, 10, 9, 0, 9, 0, 9, 0, 2,
                5, 4, 5, 8, 3, 6, 7, 6),
        DUPLICATE(0, 0, 6, 0, 6, 0, 6, 6, 6, 6, 0, 6, 0, 6, 0, 0, 6, 4, 10, 4, 10, 4, 10, 10,
                10, 10, 4, 10, 4, 10, 4, 6),
        DELETE(1, 2, 9, 2, 4, 0, 6, 0, 2, 2, 3, 10, 8, 2, 7, 10, 3, 10, 7, 10, 5, 4, 5, 8),
        COPY(1, 0, 6, 0, 6, 0, 6, 2, 1, 0, 1, 7, 1, 7, 3, 7, 3, 3, 9, 3, 9, 3, 9, 10, 9, 10, 3, 10,
                3, 10, 3, 3),
        PASTE(2, 2, 8, 2, 8, 2, 8, 10, 8, 10, 2, 10, 2, 10, 2, 2, 4, 0, 6, 0, 4, 0, 4, 2, 6, 0, 6, 2,
                4, 5, 6, 5, 4, 7, 6, 7),
        UNDO(1, 4, 7, 4, 7, 4, 9, 6, 9, 6, 7, 8, 7, 8, 4, 8, 1, 4, 3, 2, 1, 4, 3, 6),
        REDO(9, 4, 3, 4, 3, 4, 1, 6, 1, 6, 3, 8, 3, 8, 6, 8, 9, 4, 7, 2, 9, 4, 7, 6),
        RECENTER(5, 0, 5, 3, 5, 7, 5, 10, 0, 5, 3, 5, 7, 5, 10, 5, 3, 3, 7, 3, 7, 3, 7, 7, 7, 7, 3, 7,
                3, 7, 3, 3),
        FRAME(0, 0, 3, 0, 0, 0, 0, 3, 10, 0, 7, 0, 10, 0, 10, 3, 0, 10, 3, 10, 0, 10, 0, 7,
                10, 10, 7, 10, 10, 10, 10, 7),
        GRID(0, 0, 10, 0, 0, 5, 10, 5, 0, 10, 10, 10, 0, 0, 0, 10, 5, 0, 5, 10, 10, 0, 10, 10),
        /**
         * SOLID and CHECKER share the same square outline; only the fills added in draw tell them
         * apart.
         */
        SOLID(0, 0, 10, 0, 10, 0, 10, 10, 10, 10, 0, 10, 0, 10, 0, 0),
        CHECKER(0, 0, 10, 0, 10, 0, 10, 10, 10, 10, 0, 10, 0, 10, 0, 0),
        DETACH(0, 4, 3, 4, 3, 4, 3, 7, 3, 7, 0, 7, 0, 7, 0, 4, 7, 3, 10, 3, 10, 3, 10, 6, 10, 6, 7, 6,
                7, 6, 7, 3, 4, 1, 5, 2, 6, 8, 5, 9),
        PREVIOUS(7, 1, 3, 5, 3, 5, 7, 9),
        NEXT(3, 1, 7, 5, 7, 5, 3, 9);

        /**
         * Read only by draw, which ignores a trailing group of fewer than four values.
         */
        private final int[] strokes;

        Icon(int... strokes) {
            this.strokes = strokes;
        }
    }

    private CrlEditorIcons() {
    }

    /**
     * Draws the icon centred in the rectangle, at about 60% of its smaller side; a disabled icon
     * is dimmed.
     */
    public static void draw(GuiGraphicsExtractor graphics, Icon icon, int x, int y, int width, int height, boolean enabled) {
        // For a 20x16 rectangle the smaller side is 16, and 16*3/5 is 9 with integer division, so
        // the icon is 9 pixels square; very small rectangles still get 5.
        int size = Math.max(5, Math.min(width, height) * 3 / 5);
        // Centring with integer division puts any odd leftover pixel on the right or bottom:
        // (20-9)/2 leaves 5 pixels on the left and 6 on the right.
        int left = x + (width - size) / 2;
        int top = y + (height - size) / 2;
        // A disabled icon keeps its shape and size and only switches to the theme's dim text
        // colour.
        int colour = enabled ? CrlEditorTheme.TEXT : CrlEditorTheme.TEXT_DIM;
        if (icon == Icon.SOLID) {
            // Inset by 2 on each side so the fill sits inside the square outline drawn by the
            // strokes.
            graphics.fill(left + 2, top + 2, left + size - 2, top + size - 2, colour);
        } else if (icon == Icon.CHECKER) {
            // Fills the top-left and bottom-right quarters; for size 9, half is 4, so the second
            // square spans 5 pixels and covers the last row and column.
            int half = size / 2;
            graphics.fill(left, top, left + half, top + half, colour);
            graphics.fill(left + half, top + half, left + size, top + size, colour);
        }
        int[] strokes = icon.strokes;
        // Stops when fewer than four values remain, so a trailing partial group is never drawn.
        for (int index = 0; index + 3 < strokes.length; index += 4) {
            line(graphics, left + scale(strokes[index], size), top + scale(strokes[index + 1], size),
                    left + scale(strokes[index + 2], size), top + scale(strokes[index + 3], size), colour);
        }
    }

    /**
     * Maps the grid onto 0..size-1 so that grid 10 lands on the last pixel inside the square; for
     * size 9, grid 5 gives 4.0 and so 4, and grid 3 gives 2.4 and so 2.
     */
    private static int scale(int gridValue, int size) {
        return Math.round(gridValue * (size - 1) / 10.0F);
    }

    /** Plots every pixel from one end to the other, both ends included. */
    private static void line(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int colour) {
        // Integer Bresenham-style walk: error tracks the offset from the ideal line and decides
        // each step whether to move in x, in y, or in both. From (0,0) to (3,1) it plots (0,0),
        // (1,0), (2,1) and (3,1).
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int error = dx - dy;
        while (true) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, colour);
            // The check comes after plotting, so the end pixel is drawn and a zero-length stroke
            // still plots one pixel.
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int doubled = error * 2;
            if (doubled > -dy) {
                error -= dy;
                x0 += stepX;
            }
            if (doubled < dx) {
                error += dx;
                y0 += stepY;
            }
        }
    }
}
