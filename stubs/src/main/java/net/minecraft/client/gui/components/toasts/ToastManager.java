// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** The toasts on show; drawing them is the host's. */
public class ToastManager {
    private final List<SystemToast> toasts = new ArrayList<>();

    public List<SystemToast> toasts() {
        return toasts;
    }
}
