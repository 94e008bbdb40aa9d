// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.level.lighting;

/** A level's light; the light values themselves are not rebuilt. */
public class LevelLightEngine {
}
