// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.network.protocol;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A packet; on the loopback connection only custom payload packets travel. */
public interface Packet<T> {
    CustomPacketPayload payload();
}
