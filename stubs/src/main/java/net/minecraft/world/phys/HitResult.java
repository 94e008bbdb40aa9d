// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.phys;

/** What the crosshair points at. */
public abstract class HitResult {
    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
