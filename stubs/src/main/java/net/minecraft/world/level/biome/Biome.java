// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.level.biome;

/** A biome; none of its climate or colours is rebuilt. */
public final class Biome {
}
