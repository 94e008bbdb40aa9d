// Stand-in for the host's (Fabric API's) class of the same name: no part of the mod.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

public final class ClientConfigurationConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, client) -> {
                for (Disconnect callback : callbacks) {
                    callback.onConfigurationDisconnect(handler, client);
                }
            });

    private ClientConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
