// Stand-in for the host's (Minecraft's) enum of the same name: no part of the mod.
package net.minecraft.world.level.block;

/** How a block state is drawn: not at all, or by its baked model. */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
