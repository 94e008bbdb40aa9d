// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A system message toast; one per id, a new message replaces the old. */
public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    private SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        for (SystemToast toast : manager.toasts()) {
            if (toast.id == id) {
                toast.title = title;
                toast.message = message;
                return;
            }
        }
        // Never removed here; Minecraft's toast hides after its display time.
        manager.toasts().add(new SystemToast(id, title, message));
    }

    public Component getTitle() {
        return title;
    }

    public Component getMessage() {
        return message;
    }

    public static final class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
