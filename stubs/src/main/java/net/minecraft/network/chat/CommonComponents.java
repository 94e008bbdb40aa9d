// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * The game builds these from translation keys, not literal text.
     */
    public static final Component GUI_DONE = Component.literal("Done");
    public static final Component GUI_CANCEL = Component.literal("Cancel");
    public static final Component GUI_BACK = Component.literal("Back");
    public static final Component GUI_OK = Component.literal("OK");

    private CommonComponents() {
    }

    public static Component optionStatus(boolean on) {
        return Component.literal(on ? "ON" : "OFF");
    }
}
