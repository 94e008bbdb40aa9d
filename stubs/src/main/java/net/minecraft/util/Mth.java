// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.util;

/** The game's maths helpers, with its sine table. */
public final class Mth {
    private static final float[] SIN = new float[65536];

    static {
        for (int i = 0; i < SIN.length; i++) {
            SIN[i] = (float) Math.sin(i / 10430.378350470453);
        }
    }

    private Mth() {
    }

    public static float sin(double value) {
        return SIN[(int) ((long) (value * 10430.378350470453) & 65535L)];
    }

    public static boolean equal(float first, float second) {
        return Math.abs(second - first) < 1.0E-5F;
    }

    public static long getSeed(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
