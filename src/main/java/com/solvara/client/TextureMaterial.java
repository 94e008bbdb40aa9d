/*
 * Value type for a 2×2 color tile, with factories, per-cell reads, copy-on-write updates by
 * quadrant index and a tiling lookup by pixel coordinate. Quadrants are numbered row by row: 0
 * top-left, 1 top-right, 2 bottom-left, 3 bottom-right, which is also the order used by fromPixels
 * and colors().
 */
package com.solvara.client;

import java.util.List;

/** Four ARGB colors forming a repeating 2×2 pattern. */
public record TextureMaterial(int topLeft, int topRight, int bottomLeft, int bottomRight) {
    public static TextureMaterial solid(int argb) {
        return new TextureMaterial(argb, argb, argb, argb);
    }

    /**
     * Takes colors in quadrant order; a null element fails with a NullPointerException when
     * unboxed.
     */
    public static TextureMaterial fromPixels(List<Integer> pixels) {
        if (pixels == null || pixels.size() != 4) {
            throw new IllegalArgumentException("A texture material must contain exactly four pixels.");
        }
        return new TextureMaterial(pixels.get(0), pixels.get(1), pixels.get(2), pixels.get(3));
    }

    /** Tiles the 2×2 pattern across an arbitrarily large texture. */
    public int colorAt(int x, int y) {
        // floorMod keeps negative coordinates in the pattern: x = -1, y = 0 gives quadrant 1,
        // top-right.
        int quadrant = Math.floorMod(y, 2) * 2 + Math.floorMod(x, 2);
        return color(quadrant);
    }

    public int color(int quadrant) {
        return switch (quadrant) {
            case 0 -> topLeft;
            case 1 -> topRight;
            case 2 -> bottomLeft;
            case 3 -> bottomRight;
            default -> throw new IndexOutOfBoundsException(quadrant);
        };
    }

    /**
     * Returns a new material with one quadrant replaced; the receiver is unchanged.
     */
    public TextureMaterial withColor(int quadrant, int argb) {
        return switch (quadrant) {
            case 0 -> new TextureMaterial(argb, topRight, bottomLeft, bottomRight);
            case 1 -> new TextureMaterial(topLeft, argb, bottomLeft, bottomRight);
            case 2 -> new TextureMaterial(topLeft, topRight, argb, bottomRight);
            case 3 -> new TextureMaterial(topLeft, topRight, bottomLeft, argb);
            default -> throw new IndexOutOfBoundsException(quadrant);
        };
    }

    public List<Integer> colors() {
        return List.of(topLeft, topRight, bottomLeft, bottomRight);
    }
}
