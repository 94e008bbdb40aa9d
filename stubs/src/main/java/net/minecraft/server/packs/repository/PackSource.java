// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource DEFAULT = new Named("default");
    PackSource BUILT_IN = new Named("built_in");
    PackSource WORLD = new Named("world");
    PackSource SERVER = new Named("server");

    record Named(String name) implements PackSource {
    }
}
