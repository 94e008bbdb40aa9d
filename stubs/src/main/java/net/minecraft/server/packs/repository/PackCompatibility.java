// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    COMPATIBLE;

    public boolean isCompatible() {
        return this == COMPATIBLE;
    }
}
