// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
