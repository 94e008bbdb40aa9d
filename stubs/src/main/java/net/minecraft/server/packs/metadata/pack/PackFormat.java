// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.metadata.pack;

public record PackFormat(int major, int minor) {
}
