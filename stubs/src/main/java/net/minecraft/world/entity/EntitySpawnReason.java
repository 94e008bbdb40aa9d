// Stand-in for the host's (Minecraft's) enum of the same name: no part of the mod.
package net.minecraft.world.entity;

/** Why an entity is made. */
public enum EntitySpawnReason {
    COMMAND
}
