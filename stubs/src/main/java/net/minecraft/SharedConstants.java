// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft;

public final class SharedConstants {
    /**
     * A fixed version, where the game reports its own build.
     */
    private static final WorldVersion CURRENT = new WorldVersion("26.1");

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
