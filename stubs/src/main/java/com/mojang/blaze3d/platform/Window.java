// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package com.mojang.blaze3d.platform;

/** The game window's size; there is no real window. */
public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** No native window: a null handle. */
    public long handle() {
        return 0L;
    }
}
