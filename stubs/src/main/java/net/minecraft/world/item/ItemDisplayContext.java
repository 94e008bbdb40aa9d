// Stand-in for the host's (Minecraft's) enum of the same name: no part of the mod.
package net.minecraft.world.item;

/** Where an item is drawn. */
public enum ItemDisplayContext {
    GUI,
    GROUND
}
