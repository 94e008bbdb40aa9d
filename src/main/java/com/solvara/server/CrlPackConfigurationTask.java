/*
 * Sends the server's pack manifest to a joining client as a configuration-phase task. The task
 * only sends; it is finished elsewhere, when the client's selection is accepted and that receiver
 * completes the task by this type key.
 */
package com.solvara.server;

import com.solvara.CombinedResourceLoader;
import com.solvara.network.CrlNetworkPayloads;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;

/**
 * Sends the CRL content manifest during configuration.
 *
 * <p>The task stays open until the client answers with its pack selection.
 */
final class CrlPackConfigurationTask implements ConfigurationTask {
    /**
     * The configuration selection receiver passes this same instance to completeTask, so both
     * sides must use this constant.
     */
    static final Type TYPE = new Type("combinedresourceloader:server_packs");

    private final CrlNetworkPayloads.ServerState state;

    CrlPackConfigurationTask(final CrlNetworkPayloads.ServerState state) {
        this.state = state;
    }

    @Override
    public void start(final Consumer<Packet<?>> sender) {
        CombinedResourceLoader.LOGGER.debug(
                "CRL S2C server_state during configuration ({} packs)",
                state.packs().size());
        sender.accept(ServerConfigurationNetworking.createClientboundPacket(state));
    }

    @Override
    public Type type() {
        return TYPE;
    }
}
