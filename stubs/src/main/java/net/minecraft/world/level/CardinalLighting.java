// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package net.minecraft.world.level;

/** How bright each face of a block is drawn. */
public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);
}
