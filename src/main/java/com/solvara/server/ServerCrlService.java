/*
 * Handles the server side of CRL: it tells each player which server packs exist, serves pack and
 * patch archives in chunks, and applies administrator changes to required packs, restrictions,
 * suggestions and uploads. Most entry points rescan the pack catalog from the server directory
 * before acting. Per-player pack selections and administrator flags sit in concurrent maps keyed
 * by UUID. Disk-heavy work is submitted to the content worker. Its completion callbacks are moved
 * back onto the server thread with server.execute and look the player up again by UUID, because
 * that player may have left. close shuts the worker down.
 */
package com.solvara.server;

import com.solvara.CombinedResourceLoader;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.network.ServerPatchInfo;
import com.solvara.network.TransferKind;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.permissions.Permissions;

/** Server-side handling of CRL server packs, resource refreshes and pack suggestions. */
final class ServerCrlService implements AutoCloseable {
    private final MinecraftServer server;
    private final ServerPatchStore patchStore;
    private final RequiredPackStore requiredPackStore;
    private final ServerImagePackStore imagePackStore;
    private final ServerUrlPackStore urlPackStore;
    private final ServerSuggestionStore suggestionStore = new ServerSuggestionStore();
    private final SuggestionSettingsStore suggestionSettingsStore;
    private final SuggestionAccessStore suggestionAccessStore;
    private final PackRestrictionStore packRestrictionStore;
    /**
     * A single worker is shared by every background task here. Each task's result comes back
     * through whenComplete and server.execute, never directly on the worker thread.
     */
    private final ServerContentWorker contentWorker = new ServerContentWorker(1);
    /**
     * Holds the pack ids each player accepted, filtered to catalog ids and kept in catalog order
     * by acceptSelection. sendPatchSet reads it to choose applicable patches, and sendBlob and
     * requestRefresh read it to gate patch downloads and scoped refreshes.
     */
    private final Map<UUID, List<String>> selections = new ConcurrentHashMap<>();
    /**
     * Holds the last canManage result per player, so refreshAdministratorStates can resend state
     * only when a player's permission actually flips.
     */
    private final Map<UUID, Boolean> administratorState = new ConcurrentHashMap<>();
    /**
     * This is volatile because refreshCatalog replaces it both on the server thread and inside
     * publishPatch, which runs on the content worker.
     */
    private volatile ServerPackCatalog packCatalog;

    ServerCrlService(MinecraftServer server) throws IOException {
        this.server = server;
        // The URL store is built before the first scan because ServerPackCatalog.scan takes its
        // offered packs. An IOException from any store or from the scan aborts construction.
        this.urlPackStore = new ServerUrlPackStore(server.getServerDirectory());
        this.packCatalog = ServerPackCatalog.scan(server.getServerDirectory(), urlPackStore.offeredPacks());
        this.patchStore = new ServerPatchStore(server.getServerDirectory());
        this.requiredPackStore = new RequiredPackStore(server.getServerDirectory());
        this.imagePackStore = new ServerImagePackStore(server.getServerDirectory());
        this.suggestionSettingsStore = new SuggestionSettingsStore(server.getServerDirectory());
        this.suggestionAccessStore = new SuggestionAccessStore(server.getServerDirectory());
        this.packRestrictionStore = new PackRestrictionStore(server.getServerDirectory());
        CombinedResourceLoader.LOGGER.info(
                "CRL server content is ready: {} offered packs in {}",
                packCatalog.packs().size(),
                server.getServerDirectory().resolve("CRL/texturepack"));
    }

    /**
     * Rescans first, so packs added or removed on disk since the last send are reflected. Clients
     * that did not register the ServerState channel get nothing.
     */
    void sendState(ServerPlayer player) {
        refreshCatalog();
        if (!ServerPlayNetworking.canSend(player, CrlNetworkPayloads.ServerState.TYPE)) return;
        CrlNetworkPayloads.ServerState state = state(canManage(player));
        CombinedResourceLoader.LOGGER.debug(
                "CRL S2C server_state -> {} ({} packs, canManage={})",
                player.getGameProfile().name(),
                state.packs().size(),
                state.canManage());
        ServerPlayNetworking.send(player, state);
    }

    /**
     * Always reports canManage as false. Management controls only reach a player through sendState
     * after join, where the permission is checked.
     */
    CrlNetworkPayloads.ServerState configurationState() {
        refreshCatalog();
        return state(false);
    }

    void playerJoined(ServerPlayer player) {
        // The administrator flag is recorded before anything is sent, giving
        // refreshAdministratorStates a baseline to compare against later.
        administratorState.put(player.getUUID(), canManage(player));
        sendState(player);
        sendPatchSet(player);
        sendSuggestionState(player);
        // Every online player's suggestion state is resent, because administrators see the list of
        // online players and it now includes this player.
        broadcastSuggestionStates();
    }

    void removePlayer(ServerPlayer player) {
        selections.remove(player.getUUID());
        administratorState.remove(player.getUUID());
        // A broadcast only happens when the leaving player actually had a pending suggestion to
        // remove.
        if (suggestionStore.remove(player.getUUID())) broadcastSuggestionStates();
    }

    /**
     * Does the same cleanup as removePlayer, keyed only by UUID, and sends nothing to other
     * players.
     */
    void removeProfile(UUID playerId) {
        selections.remove(playerId);
        administratorState.remove(playerId);
        suggestionStore.remove(playerId);
    }

    void refreshAdministratorStates() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean current = canManage(player);
            // put returns the previous value, which is null for a player not yet recorded. That
            // case just stores the flag without resending anything.
            Boolean previous = administratorState.put(player.getUUID(), current);
            if (previous != null && previous != current) {
                // When a player's permission changes, that player gets fresh state with the new
                // canManage value. Everyone's suggestion state is resent as well.
                sendState(player);
                broadcastSuggestionStates();
            }
        }
    }

    void selectPacks(ServerPlayer player, CrlNetworkPayloads.PackSelection payload) {
        // A rejected selection stores nothing and disconnects the player. An accepted one
        // immediately gets a patch set computed from the new selection.
        if (!acceptSelection(player.getUUID(), payload)) {
            player.connection.disconnect(Component.literal("This server requires CRL resource packs that were not accepted."));
            return;
        }
        sendPatchSet(player);
    }

    /** Applies a pack selection made during configuration. */
    boolean acceptConfigurationSelection(UUID playerId, CrlNetworkPayloads.PackSelection payload) {
        return acceptSelection(playerId, payload);
    }

    /**
     * The request must contain every required id, and required ids are only those still present in
     * the catalog. The stored list is the catalog intersected with the request, in catalog order,
     * with unknown ids dropped. Example: with catalog [a, b, c] and required {b}, a request [c, x,
     * b] stores [b, c]. A request [a] returns false and leaves any earlier selection untouched.
     */
    private boolean acceptSelection(UUID playerId, CrlNetworkPayloads.PackSelection payload) {
        Set<String> requested = new LinkedHashSet<>(payload.selectedPackIds());
        Set<String> required = currentRequiredPackIds();
        if (!requested.containsAll(required)) {
            return false;
        }
        List<String> accepted = packCatalog.packs().stream()
                .map(pack -> pack.info().id())
                .filter(requested::contains)
                .toList();
        selections.put(playerId, accepted);
        return true;
    }

    /** Sends a server-pack chunk during configuration, before the player has joined. */
    void sendConfigurationBlob(
            ServerConfigurationPacketListenerImpl listener,
            CrlNetworkPayloads.BlobRequest request) {
        // Only whole server packs can be fetched during configuration. Patch downloads need a
        // selection, which sendBlob checks during play.
        if (request.kind() != TransferKind.SERVER_PACK) {
            ServerConfigurationNetworking.send(
                    listener,
                    new CrlNetworkPayloads.ActionResult(
                            false,
                            "Only server packs can be downloaded before joining."));
            return;
        }
        try {
            // Lookup uses both id and hash, so a client asking with a hash from an earlier scan
            // gets the "no longer available" answer.
            ServerPackCatalog.OfferedPack pack = packCatalog.find(request.id(), request.sha256());
            if (pack == null) {
                ServerConfigurationNetworking.send(
                        listener,
                        new CrlNetworkPayloads.ActionResult(
                                false,
                                "That server resource pack is no longer available."));
                return;
            }
            // Packs marked for direct download, or with no local archive, must be fetched by the
            // client from their URL. The server never streams them.
            if (pack.info().directDownload() || pack.archive() == null) {
                ServerConfigurationNetworking.send(
                        listener,
                        new CrlNetworkPayloads.ActionResult(
                                false,
                                "That resource pack must be downloaded from its configured URL."));
                return;
            }
            // Pack chunks carry revision 0. An offset outside the file makes readChunk throw, and
            // that is reported through the IOException branch below.
            var chunk = readChunk(
                    TransferKind.SERVER_PACK,
                    pack.info().id(),
                    pack.info().sha256(),
                    0L,
                    pack.archive(),
                    request.offset());
            CombinedResourceLoader.LOGGER.debug(
                    "CRL S2C blob_chunk -> {} during configuration (kind={}, id={}, offset={})",
                    listener.getOwner().name(),
                    chunk.kind(),
                    chunk.id(),
                    chunk.offset());
            ServerConfigurationNetworking.send(listener, chunk);
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error(
                    "Could not serve CRL configuration content to {}",
                    listener.getOwner().name(),
                    exception);
            ServerConfigurationNetworking.send(
                    listener,
                    new CrlNetworkPayloads.ActionResult(
                            false,
                            "The server could not read the requested CRL content."));
        }
    }

    void sendBlob(ServerPlayer player, CrlNetworkPayloads.BlobRequest request) {
        try {
            // Server-pack requests follow the same checks as sendConfigurationBlob. Every other
            // kind is treated as a patch request.
            if (request.kind() == TransferKind.SERVER_PACK) {
                ServerPackCatalog.OfferedPack pack = packCatalog.find(request.id(), request.sha256());
                if (pack == null) {
                    sendResult(player, false, "That server resource pack is no longer available.");
                    return;
                }
                if (pack.info().directDownload() || pack.archive() == null) {
                    sendResult(player, false, "That resource pack must be downloaded from its configured URL.");
                    return;
                }
                sendChunk(player, readChunk(
                        TransferKind.SERVER_PACK,
                        pack.info().id(),
                        pack.info().sha256(),
                        0L,
                        pack.archive(),
                        request.offset()));
                return;
            }
            // For patches the request id is the scope pack id. An empty id, which publishPatch
            // uses for patches not tied to one pack, skips the selection check. A player with no
            // recorded selection can fetch only those.
            List<String> selected = selections.getOrDefault(player.getUUID(), List.of());
            if (!request.id().isEmpty() && !selected.contains(request.id())) {
                sendResult(player, false, "That resource refresh does not apply to your selected packs.");
                return;
            }
            ServerPatchStore.StoredPatch patch = patchStore.find(request.id(), request.sha256());
            if (patch == null) {
                sendResult(player, false, "That resource refresh is no longer available.");
                return;
            }
            // Patch chunks report the scope pack id and the patch's own revision, unlike
            // server-pack chunks, which always send 0.
            sendChunk(player, readChunk(
                    TransferKind.SERVER_PATCH,
                    patch.info().scopePackId(),
                    patch.info().sha256(),
                    patch.info().revision(),
                    patch.archive(),
                    request.offset()));
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not serve CRL content to {}", player.getGameProfile().name(), exception);
            sendResult(player, false, "The server could not read the requested CRL content.");
        }
    }

    void setRequiredPacks(ServerPlayer player, CrlNetworkPayloads.SetRequiredPacks payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to change required packs.");
            return;
        }
        refreshCatalog();
        // Requested ids are narrowed to packs in the freshly scanned catalog, in catalog order, so
        // unknown ids are dropped silently. An empty request clears the requirement.
        Set<String> requested = new LinkedHashSet<>(payload.requiredPackIds());
        Set<String> accepted = new LinkedHashSet<>();
        for (ServerPackCatalog.OfferedPack pack : packCatalog.packs()) {
            if (requested.contains(pack.info().id())) accepted.add(pack.info().id());
        }
        try {
            requiredPackStore.save(accepted);
            sendResult(player, true, "Required server packs updated.");
            // Every player gets new state, because the required ids are part of ServerState.
            // Selections already stored are not re-checked here.
            broadcastStates();
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not save required CRL server packs", exception);
            sendResult(player, false, "The server could not save the required packs.");
        }
    }

    void requestRefresh(ServerPlayer player, CrlNetworkPayloads.RequestRefresh payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to refresh textures.");
            return;
        }
        refreshCatalog();
        String scope = payload.scopePackId();
        // An empty scope means all players. A non-empty scope must still be in the catalog after
        // the rescan.
        if (!scope.isEmpty() && !packCatalog.containsId(scope)) {
            sendResult(player, false, "The selected server resource pack is no longer available.");
            return;
        }
        int refreshed = 0;
        // Iterates over a snapshot of the player list. With a scope, only players whose selection
        // contains that pack id get fresh state and patches.
        for (ServerPlayer target : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (!scope.isEmpty() && !selections.getOrDefault(target.getUUID(), List.of()).contains(scope)) continue;
            sendState(target);
            sendPatchSet(target);
            refreshed++;
        }
        // The player count is reported only for an unscoped refresh.
        sendResult(player, true, scope.isEmpty()
                ? "Refreshed server resources for " + refreshed + " player(s)."
                : "Refreshed resources for players using that specific server pack.");
    }

    void setRestrictPacks(ServerPlayer player, CrlNetworkPayloads.SetRestrictPacks payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to restrict resource packs.");
            return;
        }
        try {
            packRestrictionStore.save(payload.restricted());
            sendResult(player, true, payload.restricted()
                    ? "Players are now limited to this server's packs."
                    : "Players may use their own packs again.");
            // The restriction flag is part of ServerState, so every player is sent fresh state
            // after it changes.
            broadcastStates();
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not save the CRL pack restriction setting", exception);
            sendResult(player, false, "The server could not save the pack restriction setting.");
        }
    }

    void setSuggestionsEnabled(ServerPlayer player, CrlNetworkPayloads.SetSuggestionsEnabled payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to manage pack suggestions.");
            return;
        }
        try {
            // Enabling first calls allowAll on the access store, then saves the flag. Disabling
            // leaves the per-player access entries as they were.
            if (payload.enabled()) suggestionAccessStore.allowAll();
            suggestionSettingsStore.save(payload.enabled());
            sendResult(player, true, payload.enabled() ? "Pack suggestions enabled." : "Pack suggestions disabled.");
            broadcastSuggestionStates();
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not save CRL suggestion settings", exception);
            sendResult(player, false, "The server could not save the suggestion setting.");
        }
    }

    void setUploadPolicy(ServerPlayer player, CrlNetworkPayloads.SetUploadPolicy payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to change upload limits.");
            return;
        }
        try {
            // The upload policy is sent in SuggestionState, so all players are rebroadcast. The
            // same policy is read again by processImagePacks when packs are prepared.
            suggestionSettingsStore.savePolicy(payload.policy());
            sendResult(player, true, "Pack upload limits updated.");
            broadcastSuggestionStates();
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not save CRL upload policy", exception);
            sendResult(player, false, "The server could not save the upload limits.");
        }
    }

    void setSuggestionAccess(ServerPlayer player, CrlNetworkPayloads.SetSuggestionAccess payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to manage suggestion access.");
            return;
        }
        try {
            suggestionAccessStore.save(payload.playerId(), payload.allowed());
            // Allowing a single player while suggestions are off also turns suggestions on
            // server-wide.
            if (payload.allowed() && !suggestionSettingsStore.enabled()) suggestionSettingsStore.save(true);
            // Banning a player drops their pending suggestion as well.
            if (!payload.allowed()) suggestionStore.remove(payload.playerId());
            sendResult(player, true, payload.allowed()
                    ? "Player pack suggestions allowed."
                    : "Player pack suggestions banned.");
            broadcastSuggestionStates();
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not save CRL suggestion access", exception);
            sendResult(player, false, "The server could not save suggestion access.");
        }
    }

    void deleteServerPacks(
            ServerPlayer player, CrlNetworkPayloads.DeleteServerPacks payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to delete server packs.");
            return;
        }
        // The catalog is scanned and captured on the server thread, so the worker deletes against
        // that snapshot even if packCatalog is replaced meanwhile.
        refreshCatalog();
        UUID playerId = player.getUUID();
        ServerPackCatalog catalog = packCatalog;
        contentWorker.submit(() -> {
                    try {
                        // Ids the URL store knows go to urlPackStore.delete, and every other id
                        // goes to imagePackStore. The deleted list holds whatever ids the two
                        // stores report.
                        List<String> urlIds = payload.packIds().stream()
                                .filter(urlPackStore::contains)
                                .toList();
                        List<String> localIds = payload.packIds().stream()
                                .filter(id -> !urlIds.contains(id))
                                .toList();
                        List<String> deleted = new ArrayList<>();
                        if (!localIds.isEmpty()) {
                            deleted.addAll(imagePackStore.deletePacks(localIds, catalog));
                        }
                        if (!urlIds.isEmpty()) deleted.addAll(urlPackStore.delete(urlIds));
                        return new ServerPackDeletionResult(
                                true, List.copyOf(deleted), "");
                    } catch (IOException exception) {
                        // A failed deletion becomes an unsuccessful result rather than an
                        // exceptional completion, so completeServerPackDeletion can show the
                        // store's message.
                        return new ServerPackDeletionResult(false, List.of(), safeMessage(exception));
                    }
                })
                .whenComplete((result, failure) -> server.execute(
                        () -> completeServerPackDeletion(playerId, result, failure)));
    }

    void registerServerPackUrl(ServerPlayer player, CrlNetworkPayloads.RegisterServerPackUrl payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to add URL resource packs.");
            return;
        }
        refreshCatalog();
        // Once the catalog holds MAX_PACK_COUNT packs, only a URL the store already contains may
        // be registered again.
        if (packCatalog.packs().size() >= CrlNetworkPayloads.MAX_PACK_COUNT && !urlPackStore.containsUrl(payload.url())) {
            sendResult(player, false, "The server resource-pack list is full.");
            return;
        }
        UUID playerId = player.getUUID();
        contentWorker.submit(() -> {
                    try {
                        ServerUrlPackStore.Entry entry = urlPackStore.register(payload.url());
                        return new UrlPackResult(
                                true, "Added URL resource pack " + entry.title() + ".");
                    } catch (IOException | RuntimeException exception) {
                        return new UrlPackResult(
                                false, "Could not add URL resource pack: " + safeMessage(exception));
                    }
                })
                .whenComplete((result, failure) -> server.execute(
                        () -> completeUrlPackAction(playerId, result, failure)));
    }

    void setServerPackSource(ServerPlayer player, CrlNetworkPayloads.SetServerPackSource payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to change pack delivery.");
            return;
        }
        UUID playerId = player.getUUID();
        contentWorker.submit(() -> {
                    try {
                        // The worker result carries the entry's title for the message. An unknown
                        // pack id or a store error comes back as a failed result.
                        ServerUrlPackStore.Entry entry = urlPackStore.setUseUrl(payload.packId(), payload.useUrl());
                        String message = payload.useUrl()
                                ? "Clients will download " + entry.title() + " from its URL."
                                : "Clients will download " + entry.title() + " from this Minecraft server.";
                        return new UrlPackResult(true, message);
                    } catch (IOException | RuntimeException exception) {
                        return new UrlPackResult(
                                false, "Could not change pack delivery: " + safeMessage(exception));
                    }
                })
                .whenComplete((result, failure) -> server.execute(
                        () -> completeUrlPackAction(playerId, result, failure)));
    }

    private void completeUrlPackAction(UUID playerId, UrlPackResult result, Throwable failure) {
        // The player is looked up again by UUID because they may have disconnected while the
        // worker ran. A null player still gets the catalog broadcast on success.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // A non-null failure means the task itself completed exceptionally. A task that catches
        // its own error returns success false instead.
        if (failure != null) {
            CombinedResourceLoader.LOGGER.error("Could not process a CRL URL-pack action", failure);
            if (player != null) {
                sendResult(player, false, "The server could not process the URL resource pack.");
            }
            return;
        }
        if (result.success()) {
            refreshCatalog();
            broadcastStates();
        }
        if (player != null) {
            sendResult(player, result.success(), result.message());
        }
    }

    private void completeServerPackDeletion(UUID playerId, ServerPackDeletionResult result, Throwable failure) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (failure != null) {
            if (player != null) {
                sendResult(player, false, "The server could not delete the selected packs.");
            }
            return;
        }
        if (!result.success()) {
            if (player != null) {
                sendResult(player, false, "Could not delete server packs: " + result.error());
            }
            return;
        }
        // Ids actually deleted are removed from the saved required set. Example: with required {a,
        // b} and deleted {b}, {a} is saved.
        Set<String> deleted = Set.copyOf(result.deletedIds());
        try {
            requiredPackStore.save(requiredPackStore.requiredPackIds().stream()
                    .filter(id -> !deleted.contains(id))
                    .collect(Collectors.toSet()));
        } catch (IOException exception) {
            // If saving fails, it is only logged. The deletion is still reported and broadcast,
            // and currentRequiredPackIds already ignores ids missing from the catalog.
            CombinedResourceLoader.LOGGER.warn(
                    "Could not remove deleted packs from CRL required-pack settings",
                    exception);
        }
        // Deleted ids are also removed from every stored selection, so patch lookups and download
        // checks stop matching the removed packs.
        selections.replaceAll((ignored, ids) -> ids.stream()
                .filter(id -> !deleted.contains(id))
                .toList());
        refreshCatalog();
        if (player != null) {
            sendResult(player, true, "Deleted " + deleted.size() + " server pack(s).");
        }
        broadcastStates();
    }

    void submitImagePacks(ServerPlayer player, CrlNetworkPayloads.SubmitImagePacks payload) {
        // There are three gates. Admin uploads need permission, and suggestions need both the
        // server-wide flag and this player's access entry. Other purposes pass through unchecked.
        if (payload.purpose() == CrlNetworkPayloads.UploadPurpose.ADMIN_UPLOAD && !canManage(player)) {
            sendResult(player, false, "You need server administrator permission to upload resources.");
            return;
        }
        if (payload.purpose() == CrlNetworkPayloads.UploadPurpose.SUGGESTION
                && !suggestionSettingsStore.enabled()) {
            sendResult(player, false, "Pack suggestions are disabled on this server.");
            return;
        }
        if (payload.purpose() == CrlNetworkPayloads.UploadPurpose.SUGGESTION
                && !suggestionAccessStore.allowed(player.getUUID())) {
            sendResult(player, false, "You are not allowed to suggest packs on this server.");
            return;
        }
        UUID playerId = player.getUUID();
        // The name is read on the server thread, so the worker gets only plain values.
        String playerName = player.getGameProfile().name();
        contentWorker.submit(() -> processImagePacks(playerId, playerName, payload))
                .whenComplete((result, failure) -> server.execute(
                        () -> completeImagePacks(playerId, result, failure)));
    }

    void suggestionCommand(ServerPlayer player, CrlNetworkPayloads.SuggestionCommand payload) {
        // Reverting is open to non-administrators, but only for their own suggestion. Every other
        // action requires permission and a still-pending suggestion.
        if (payload.action() == CrlNetworkPayloads.SuggestionAction.REVERT) {
            if (!player.getUUID().equals(payload.playerId())) {
                sendResult(player, false, "You can only revert your own pack suggestion.");
                return;
            }
            suggestionStore.remove(player.getUUID());
            sendResult(player, true, "Pack suggestion reverted.");
            broadcastSuggestionStates();
            return;
        }
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to manage suggestions.");
            return;
        }
        ServerSuggestionStore.Suggestion suggestion = suggestionStore.get(payload.playerId());
        if (suggestion == null) {
            sendResult(player, false, "That pack suggestion is no longer available.");
            // The missing-suggestion case also rebroadcasts, so a stale list on the
            // administrator's client is replaced.
            broadcastSuggestionStates();
            return;
        }
        switch (payload.action()) {
            case INSPECT -> sendSuggestionDetails(player, suggestion);
            case DELETE -> {
                suggestionStore.remove(payload.playerId());
                sendResult(player, true, "Pack suggestion deleted.");
                broadcastSuggestionStates();
            }
            case UPLOAD -> {
                UUID adminId = player.getUUID();
                // The suggestion is stored off-thread. It is removed from the queue only after a
                // successful store, in completeSuggestionUpload.
                contentWorker.submit(() -> storeImagePacks(suggestion.packs()))
                        .whenComplete((result, failure) -> server.execute(
                                () -> completeSuggestionUpload(adminId, suggestion.playerId(), result, failure)));
            }
            // REVERT returns in the branch above, so this case only exists to make the switch
            // complete.
            case REVERT -> throw new IllegalStateException("Handled above");
            default -> {
            }
        }
    }

    private ImagePackResult processImagePacks(
            UUID playerId, String playerName, CrlNetworkPayloads.SubmitImagePacks payload) {
        try {
            // Packs are prepared under the current upload policy before the purpose decides what
            // happens to them. An IOException from preparation becomes a rejected result.
            List<CrlNetworkPayloads.ImagePackUpload> prepared = imagePackStore.prepare(
                    payload.packs(), suggestionSettingsStore.uploadPolicy());
            // Suggestions are not written to the pack store. The prepared packs travel back in the
            // result and are queued by completeImagePacks on the server thread.
            if (payload.purpose() == CrlNetworkPayloads.UploadPurpose.SUGGESTION) {
                return new ImagePackResult(
                        true,
                        "Pack suggestion submitted.",
                        playerId,
                        playerName,
                        prepared,
                        false);
            }
            // Admin uploads are stored right away. They return no packs, so nothing is queued, and
            // they set catalogChanged so the completion rescans and broadcasts.
            imagePackStore.storePrepared(prepared);
            return new ImagePackResult(
                    true,
                    "Uploaded " + payload.packs().size() + " optional server pack(s).",
                    playerId,
                    playerName,
                    List.of(),
                    true);
        } catch (IOException exception) {
            return new ImagePackResult(
                    false,
                    "The server rejected the resource pack: " + safeMessage(exception),
                    playerId,
                    playerName,
                    List.of(),
                    false);
        }
    }

    /**
     * Runs on the worker for an accepted suggestion. The player id is null and the pack list empty
     * because the result only reports success to the administrator.
     */
    private ImagePackResult storeImagePacks(List<CrlNetworkPayloads.ImagePackUpload> packs) {
        try {
            imagePackStore.storePrepared(packs);
            return new ImagePackResult(true, "Uploaded " + packs.size() + " suggested server pack(s).", null, "", List.of(), true);
        } catch (IOException exception) {
            return new ImagePackResult(false, "The server rejected the suggested pack: " + safeMessage(exception), null, "", List.of(), false);
        }
    }

    private void completeImagePacks(UUID playerId, ImagePackResult result, Throwable failure) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (failure != null) {
            if (player != null) {
                sendResult(player, false, "The server could not process the resource upload.");
            }
            return;
        }
        // A successful result carrying packs is a suggestion. If put returns false, the queue is
        // full: the submitter is told and no success message follows.
        if (result.success() && !result.packs().isEmpty()) {
            if (!suggestionStore.put(result.playerId(), result.playerName(), result.packs())) {
                if (player != null) {
                    sendResult(player, false, "The server suggestion queue is full. Try again later.");
                }
                return;
            }
            broadcastSuggestionStates();
        }
        // Only a stored admin upload sets catalogChanged, triggering a rescan and a state
        // broadcast to all players.
        if (result.catalogChanged()) {
            refreshCatalog();
            broadcastStates();
        }
        if (player != null) {
            sendResult(player, result.success(), result.message());
        }
    }

    private void completeSuggestionUpload(UUID adminId, UUID suggestedBy, ImagePackResult result, Throwable failure) {
        ServerPlayer admin = server.getPlayerList().getPlayer(adminId);
        if (failure != null) {
            if (admin != null) {
                sendResult(admin, false, "The server could not process the suggested pack.");
            }
            return;
        }
        // On failure the suggestion stays queued, so an administrator can try UPLOAD again.
        if (result.success()) {
            suggestionStore.remove(suggestedBy);
            refreshCatalog();
            broadcastStates();
            broadcastSuggestionStates();
        }
        if (admin != null) {
            sendResult(admin, result.success(), result.message());
        }
    }

    void publishPatch(ServerPlayer player, CrlNetworkPayloads.PublishPatch payload) {
        if (!canManage(player)) {
            sendResult(player, false, "You need server administrator permission to refresh textures.");
            return;
        }
        UUID playerId = player.getUUID();
        String playerName = player.getGameProfile().name();
        // Payload fields are copied into locals, so the worker task captures plain values. The
        // scope is logged as universal when empty.
        String requestedScope = payload.scopePackId();
        String expectedHash = payload.sha256();
        byte[] archive = payload.data();
        CombinedResourceLoader.LOGGER.info(
                "CRL C2S publish_patch <- {} (scope={}, {} bytes)",
                playerName,
                requestedScope.isEmpty() ? "universal" : requestedScope,
                archive.length);
        contentWorker.submit(() -> publishPatch(requestedScope, expectedHash, archive))
                .whenComplete((result, failure) -> server.execute(
                        () -> completePatchPublish(playerId, result, failure)));
    }

    private PatchPublishResult publishPatch(String requestedScope, String expectedHash, byte[] archive) {
        // The hash is checked before any catalog or disk work. A mismatch returns a failure
        // without touching the patch store.
        if (!FileHashes.sha256(archive).equals(expectedHash)) {
            return new PatchPublishResult(false, "The uploaded resource refresh did not match its hash.");
        }
        refreshCatalog();
        String scope = requestedScope;
        // With at most one offered pack, the scope is forced to universal. Example: with only pack
        // a in the catalog, a request scoped to a is published with scope "". With several packs,
        // a non-empty scope must still exist.
        if (packCatalog.packs().size() <= 1) scope = "";
        else if (!scope.isEmpty() && !packCatalog.containsId(scope)) {
            return new PatchPublishResult(false, "The selected server resource pack is no longer available.");
        }
        try {
            ServerPatchStore.StoredPatch published = patchStore.publish(scope, archive);
            // The message wording comes from the stored patch's universal flag, not from the
            // requested scope.
            String target = published.info().universal()
                    ? "all CRL players"
                    : "players using the selected server pack";
            return new PatchPublishResult(true, "Published the resource refresh to " + target + ".");
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.error("Could not publish a CRL resource refresh", exception);
            return new PatchPublishResult(false, "The server rejected the resource refresh: " + safeMessage(exception));
        }
    }

    private void completePatchPublish(UUID playerId, PatchPublishResult result, Throwable failure) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (failure != null) {
            // The failure is unwrapped from completion wrappers. A QueueFullException from the
            // worker is expected when busy, so it is not logged as an error and gets a "try again"
            // message.
            Throwable cause = unwrap(failure);
            if (!(cause instanceof ServerContentWorker.QueueFullException)) {
                CombinedResourceLoader.LOGGER.error("CRL server content worker failed", cause);
            }
            if (player != null) {
                sendResult(
                        player,
                        false,
                        cause instanceof ServerContentWorker.QueueFullException
                                ? "The server is already processing a resource refresh. Try again shortly."
                                : "The server could not process the resource refresh.");
            }
            return;
        }
        if (player != null) sendResult(player, result.success(), result.message());
        // A published patch can apply to anyone, so every player receives a recomputed patch set.
        if (result.success()) broadcastPatchSets();
    }

    private void sendPatchSet(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, CrlNetworkPayloads.PatchSet.TYPE)) return;
        // The player's selection decides which stored patches apply. A player with no recorded
        // selection is queried with an empty list.
        List<ServerPatchInfo> patches = patchStore.applicable(
                        selections.getOrDefault(player.getUUID(), List.of()))
                .stream()
                .map(ServerPatchStore.StoredPatch::info)
                .toList();
        CombinedResourceLoader.LOGGER.debug(
                "CRL S2C patch_set -> {} ({} patches)",
                player.getGameProfile().name(),
                patches.size());
        ServerPlayNetworking.send(player, new CrlNetworkPayloads.PatchSet(patches));
    }

    /**
     * The broadcast helpers iterate over a copy of the player list rather than the live list.
     */
    private void broadcastPatchSets() {
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            sendPatchSet(player);
        }
    }

    private void broadcastStates() {
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            sendState(player);
        }
    }

    private void sendSuggestionState(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, CrlNetworkPayloads.SuggestionState.TYPE)) return;
        // Non-administrators receive empty summaries and an empty player list. They still see the
        // global flag, the upload policy and whether they themselves may suggest.
        List<CrlNetworkPayloads.SuggestionSummary> summaries = canManage(player)
                ? suggestionStore.summaries()
                : List.of();
        // Administrators get every online player sorted case-insensitively by name, each with
        // their current access flag, to build the access controls.
        List<CrlNetworkPayloads.SuggestionPlayer> players = canManage(player)
                ? server.getPlayerList().getPlayers().stream()
                .sorted(Comparator.comparing(
                        candidate -> candidate.getGameProfile().name(),
                        String.CASE_INSENSITIVE_ORDER))
                .map(candidate -> new CrlNetworkPayloads.SuggestionPlayer(
                        candidate.getUUID(),
                        candidate.getGameProfile().name(),
                        suggestionAccessStore.allowed(candidate.getUUID())))
                .toList()
                : List.of();
        // A player may suggest only when suggestions are enabled and their access entry allows it.
        boolean maySuggest = suggestionSettingsStore.enabled()
                && suggestionAccessStore.allowed(player.getUUID());
        ServerPlayNetworking.send(player, new CrlNetworkPayloads.SuggestionState(
                suggestionSettingsStore.enabled(),
                maySuggest,
                suggestionSettingsStore.uploadPolicy(),
                summaries,
                players));
    }

    private void broadcastSuggestionStates() {
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            sendSuggestionState(player);
        }
    }

    /**
     * Sends the full pack list of one suggestion for inspection, skipped for clients without the
     * SuggestionDetails channel.
     */
    private static void sendSuggestionDetails(ServerPlayer player, ServerSuggestionStore.Suggestion suggestion) {
        if (ServerPlayNetworking.canSend(player, CrlNetworkPayloads.SuggestionDetails.TYPE)) {
            ServerPlayNetworking.send(player, new CrlNetworkPayloads.SuggestionDetails(
                    suggestion.playerId(), suggestion.playerName(), suggestion.packs()));
        }
    }

    /**
     * The protocol version is sent as the first field. Required ids are narrowed to packs that are still
     * present in the catalog.
     */
    private CrlNetworkPayloads.ServerState state(boolean canManage) {
        return new CrlNetworkPayloads.ServerState(
                CrlNetworkPayloads.PROTOCOL_VERSION,
                packCatalog.descriptors(currentRequiredPackIds()),
                canManage,
                packRestrictionStore.restricted());
    }

    private static CrlNetworkPayloads.BlobChunk readChunk(
            TransferKind kind,
            String id,
            String hash,
            long revision,
            Path path,
            long offset) throws IOException {
        // The offset must fall in [0, size). An offset equal to the size is rejected, so an empty
        // file can never be served.
        long totalSize = Files.size(path);
        if (offset < 0L || offset >= totalSize) {
            throw new IOException("Invalid CRL transfer offset " + offset + " for " + path.getFileName());
        }
        // The length is at most BLOB_CHUNK_BYTES, so the int cast cannot overflow. Example: for a
        // file two and a half chunks long, the chunk at offset two chunks is half a chunk long.
        int length = (int) Math.min(CrlNetworkPayloads.BLOB_CHUNK_BYTES, totalSize - offset);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            channel.position(offset);
            // read may return fewer bytes than asked, so the loop repeats. It stops early when
            // read returns -1, for example if the file shrank after Files.size.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                // Continue until the exact chunk has been read.
            }
        }
        // A short read becomes an IOException instead of sending a truncated chunk.
        if (buffer.position() != length) {
            throw new IOException("Could not read the complete CRL transfer chunk");
        }
        // The whole backing array is sent, and its length equals length because the buffer was
        // allocated to exactly that size.
        return new CrlNetworkPayloads.BlobChunk(
                kind, id, hash, revision, totalSize, offset, buffer.array());
    }

    /**
     * If the scan fails, the previous catalog stays in use and callers proceed with it.
     */
    private void refreshCatalog() {
        try {
            packCatalog = ServerPackCatalog.scan(
                    server.getServerDirectory(), urlPackStore.offeredPacks());
        } catch (IOException exception) {
            CombinedResourceLoader.LOGGER.warn("Could not refresh the CRL server-pack catalog; keeping the previous catalog", exception);
        }
    }

    /**
     * The configured required ids are filtered to packs currently in the catalog, in catalog
     * order, and returned as an immutable set. Configured ids for removed packs are ignored rather
     * than enforced.
     */
    private Set<String> currentRequiredPackIds() {
        Set<String> configured = requiredPackStore.requiredPackIds();
        Set<String> available = new LinkedHashSet<>();
        for (ServerPackCatalog.OfferedPack pack : packCatalog.packs()) {
            if (configured.contains(pack.info().id())) available.add(pack.info().id());
        }
        return Set.copyOf(available);
    }

    private static boolean canManage(ServerPlayer player) {
        // Management rights come from the administrator command permission, checked at each call.
        return player.permissions().hasPermission(Permissions.COMMANDS_ADMIN);
    }

    private static void sendResult(ServerPlayer player, boolean success, String message) {
        // Results for clients without the ActionResult channel are dropped without logging.
        if (ServerPlayNetworking.canSend(player, CrlNetworkPayloads.ActionResult.TYPE)) {
            CombinedResourceLoader.LOGGER.debug(
                    "CRL S2C action_result -> {} (success={})",
                    player.getGameProfile().name(),
                    success);
            ServerPlayNetworking.send(player, new CrlNetworkPayloads.ActionResult(success, message));
        }
    }

    private static void sendChunk(
            ServerPlayer player, CrlNetworkPayloads.BlobChunk chunk) {
        CombinedResourceLoader.LOGGER.debug(
                "CRL S2C blob_chunk -> {} during play (kind={}, id={}, offset={})",
                player.getGameProfile().name(),
                chunk.kind(),
                chunk.id(),
                chunk.offset());
        ServerPlayNetworking.send(player, chunk);
    }

    @Override
    public void close() {
        // Shuts down the shared worker. Queued or running tasks are handled by
        // ServerContentWorker.close.
        contentWorker.close();
    }

    /**
     * Peels CompletionException and ExecutionException layers while each has a cause, so the
     * caller can test the real exception type.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // When the message is null or blank, the simple class name is used instead. Example: a
        // NullPointerException with no message yields "NullPointerException".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private record PatchPublishResult(boolean success, String message) {}

    /**
     * The packs list is non-empty only for a suggestion waiting to be queued. catalogChanged is
     * true only when packs were written to the pack store.
     */
    private record ImagePackResult(
            boolean success,
            String message,
            UUID playerId,
            String playerName,
            List<CrlNetworkPayloads.ImagePackUpload> packs,
            boolean catalogChanged) {}

    /**
     * error is empty on success and holds the store's message when deletion failed.
     */
    private record ServerPackDeletionResult(
            boolean success, List<String> deletedIds, String error) {}

    private record UrlPackResult(boolean success, String message) {}
}
