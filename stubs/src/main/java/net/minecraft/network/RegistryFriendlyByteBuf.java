// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The play-phase packet buffer; registry access is not needed by the mod. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The game's constructor also takes a RegistryAccess.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
