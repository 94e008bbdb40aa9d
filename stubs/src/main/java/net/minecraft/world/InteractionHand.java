// Stand-in for the host's (Minecraft's) enum of the same name: no part of the mod.
package net.minecraft.world;

/** A hand of a living entity. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
