// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The level the client shows; the host sets it as Minecraft.level once the player is in a world. */
public class ClientLevel extends Level {
}
