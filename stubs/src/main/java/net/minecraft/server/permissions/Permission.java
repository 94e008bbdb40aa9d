// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.permissions;

/** A permission held from an operator level on. */
public record Permission(int level) {
}
