// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_ADMIN = new Permission(3);

    private Permissions() {
    }
}
