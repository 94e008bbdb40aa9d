// Stand-in for the host's (Fabric API's) interface of the same name: no part of the mod.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    void disconnect(Component reason);
}
