// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

/** The game version: its name and the pack format of each pack type. */
public record WorldVersion(String name) {
    public PackFormat packVersion(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? new PackFormat(75, 0) : new PackFormat(94, 1);
    }
}
