// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

/** Keyboard input and the clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /** A key went down (action 1), repeated (2) or up (0); the screen in view gets presses. */
    public void keyPress(long window, int action, KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no screen open, the game passes keys to key mappings; this stub drops them.
        if (action != 0 && minecraft.gui.screen() != null) {
            minecraft.gui.screen().keyPressed(event);
        }
    }
}
