// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** What is on show: the screen, an overlay, the toasts. */
public class Gui {
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;
    private Overlay overlay;

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /** Host side: the game sets the screen in view. */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
