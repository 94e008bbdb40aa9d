/*
 * Wires the CRL server into Fabric events and receivers. A ServerCrlService is built when the
 * server starts, dropped when it stops, and refreshed at the end of every tick, and each
 * connection event and client payload is forwarded to it. Each handler reads the shared static
 * field once and does nothing, or disconnects the client, while it is null: before start, after
 * stop, or after startup threw. During configuration, CrlPackConfigurationTask holds a join open
 * until the client's pack selection is accepted, and a client that cannot receive the manifest is
 * turned away.
 */
package com.solvara.server;

import com.solvara.CombinedResourceLoader;
import com.solvara.network.CrlNetworkPayloads;

import java.io.IOException;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;

/**
 * Registers all CRL network message handlers for the server lifecycle.
 */
public final class ServerCrlNetworking {
    /**
     * Each handler copies this field to a local once, so its null check and its calls use the same
     * instance.
     */
    private static ServerCrlService service;
    /**
     * Never reset, so listeners and receivers are registered once per JVM even across server
     * restarts, while the service is rebuilt on each start.
     */
    private static boolean registered;

    private ServerCrlNetworking() {
    }

    public static synchronized void register() {
        // register is synchronized, so two concurrent callers cannot both pass this check.
        if (registered) {
            return;
        }
        registered = true;

        // A failed build leaves service null, and the server keeps running. Handlers then ignore
        // payloads, while a configuration selection gets a disconnect.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                service = new ServerCrlService(server);
            } catch (final IOException exception) {
                service = null;
                CombinedResourceLoader.LOGGER.error("Could not initialize CRL server content", exception);
            }
        });
        // Cleared before close, so handlers running afterwards see null instead of a service that
        // is shutting down.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            final ServerCrlService current = service;
            service = null;
            if (current != null) {
                current.close();
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            final ServerCrlService current = service;
            if (current != null) {
                current.refreshAdministratorStates();
            }
        });

        // With no service, no CRL task is queued and the join proceeds as if CRL were absent.
        ServerConfigurationConnectionEvents.CONFIGURE.register((listener, server) -> {
            final ServerCrlService current = service;
            if (current == null) {
                return;
            }
            // Queue the snapshot as a configuration task so the join waits for the client's pack selection.
            final CrlNetworkPayloads.ServerState state = current.configurationState();
            // canSend checks that the client registered the server-state channel. Without it the
            // client could never answer, and the task, which only the selection receiver
            // completes, would hold the join, so the client is disconnected instead.
            if (ServerConfigurationNetworking.canSend(listener, CrlNetworkPayloads.ServerState.TYPE)) {
                listener.addTask(new CrlPackConfigurationTask(state));
            } else {
                listener.disconnect(Component.literal(
                        "This server requires the Combined Resource Loader mod. Install it to join."));
            }
        });
        // Keyed by profile id, because no player object exists in the configuration phase; the
        // play handlers below pass the player instead.
        ServerConfigurationConnectionEvents.DISCONNECT.register((listener, server) -> {
            final ServerCrlService current = service;
            if (current != null) {
                current.removeProfile(listener.getOwner().id());
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            final ServerCrlService current = service;
            if (current != null) {
                current.playerJoined(handler.getPlayer());
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            final ServerCrlService current = service;
            if (current != null) {
                current.removePlayer(handler.getPlayer());
            }
        });

        // A selection can also arrive after joining; this path only forwards it, since no
        // configuration task remains to complete.
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.PackSelection.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        CombinedResourceLoader.LOGGER.info(
                                "CRL C2S pack_selection <- {} during play ({} packs)",
                                context.player().getGameProfile().name(),
                                payload.selectedPackIds().size());
                        current.selectPacks(context.player(), payload);
                    }
                });
        // Configuration-phase selection: a missing service or a rejected selection disconnects,
        // and only an accepted one completes the task, so the join moves on to play.
        ServerConfigurationNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.PackSelection.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current == null) {
                        // The selection cannot be checked without a service, so the client is
                        // dropped rather than left waiting on a task.
                        context.responseSender().disconnect(
                                Component.literal("CRL server content is unavailable."));
                        return;
                    }
                    CombinedResourceLoader.LOGGER.info(
                            "CRL C2S pack_selection <- {} during configuration ({} packs)",
                            context.packetListener().getOwner().name(),
                            payload.selectedPackIds().size());
                    // A false result is treated as the client declining packs the server requires.
                    if (!current.acceptConfigurationSelection(
                            context.packetListener().getOwner().id(), payload)) {
                        context.responseSender().disconnect(Component.literal(
                                "This server requires CRL resource packs that were not accepted."));
                        return;
                    }
                    // Completing by TYPE releases the task queued in CONFIGURE; without this call
                    // the client stays in configuration.
                    context.packetListener().completeTask(CrlPackConfigurationTask.TYPE);
                });
        // Unlike the play-phase blob receiver, this one has no player, so it passes the
        // configuration packet listener, and it defers the send instead of calling it directly;
        // with no service the request is ignored.
        ServerConfigurationNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.BlobRequest.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        CombinedResourceLoader.LOGGER.debug(
                                "CRL C2S blob_request <- {} during configuration (kind={}, id={}, offset={})",
                                context.packetListener().getOwner().name(),
                                payload.kind(),
                                payload.id(),
                                payload.offset());
                        // Hand the blob send over to the server thread.
                        context.server().execute(() -> current.sendConfigurationBlob(
                                context.packetListener(), payload));
                    }
                });
        // This handler and the play handlers below check nothing themselves; they pass the sending
        // player with the payload, and the service decides what is allowed.
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SetRequiredPacks.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        CombinedResourceLoader.LOGGER.info(
                                "CRL C2S set_required_packs <- {} ({} packs)",
                                context.player().getGameProfile().name(),
                                payload.requiredPackIds().size());
                        current.setRequiredPacks(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.RequestRefresh.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.requestRefresh(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SetSuggestionsEnabled.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.setSuggestionsEnabled(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SetRestrictPacks.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.setRestrictPacks(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SetUploadPolicy.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.setUploadPolicy(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SetSuggestionAccess.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.setSuggestionAccess(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.DeleteServerPacks.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.deleteServerPacks(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.RegisterServerPackUrl.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.registerServerPackUrl(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SetServerPackSource.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.setServerPackSource(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SubmitImagePacks.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.submitImagePacks(context.player(), payload);
                    }
                });
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.SuggestionCommand.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.suggestionCommand(context.player(), payload);
                    }
                });
        // Fabric keeps configuration and play receivers in separate registries, so the same
        // request type is registered again here; the send runs in the receiver's own callback
        // instead of being deferred.
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.BlobRequest.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        CombinedResourceLoader.LOGGER.debug(
                                "CRL C2S blob_request <- {} during play (kind={}, id={}, offset={})",
                                context.player().getGameProfile().name(),
                                payload.kind(),
                                payload.id(),
                                payload.offset());
                        current.sendBlob(context.player(), payload);
                    }
                });
        // The payload is forwarded as received; no validation happens in this handler.
        ServerPlayNetworking.registerGlobalReceiver(
                CrlNetworkPayloads.PublishPatch.TYPE,
                (payload, context) -> {
                    final ServerCrlService current = service;
                    if (current != null) {
                        current.publishPatch(context.player(), payload);
                    }
                });
    }
}
