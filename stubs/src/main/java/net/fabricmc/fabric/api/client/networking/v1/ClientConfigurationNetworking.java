// Stand-in for the host's (Fabric API's) class of the same name: no part of the mod.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.client.ClientConnections;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
        // Fabric API throws when no payload type has been registered for the id; this stub accepts
        // any type.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        Connection connection = ClientConnections.current();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        connection.sendToServer(Connection.Phase.CONFIGURATION, payload);
    }

    /** Host side: the receiver registered for a payload id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPayloadHandler<T> receiver(Identifier id) {
        return (ConfigurationPayloadHandler<T>) RECEIVERS.get(id);
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        PacketSender responseSender();
    }
}
