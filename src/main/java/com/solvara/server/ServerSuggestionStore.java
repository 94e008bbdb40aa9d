/*
 * Holds each player's latest suggestion of image packs in memory and replaces any earlier one from
 * the same player. A new suggestion is refused if it would push the summed archive bytes of all
 * stored suggestions past 256 MiB. summaries lists each stored suggestion as player id, name and
 * pack titles.
 */
package com.solvara.server;

import com.solvara.network.CrlNetworkPayloads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Thread-safe, size-bounded in-memory store of player suggestions, holding at most one per player.
 */
final class ServerSuggestionStore {
    private static final long MAX_STORED_BYTES = 256L * 1024L * 1024L;

    private final Map<UUID, Suggestion> suggestions = new LinkedHashMap<>();

    synchronized boolean put(UUID playerId, String playerName,
                             List<CrlNetworkPayloads.ImagePackUpload> packs) {
        // The total is recomputed on every call as the current sum, minus this player's old bytes,
        // plus the new packs. With 200 MiB stored, 50 MiB of it this player's, a 100 MiB upload
        // gives 250 MiB and is accepted. A rejected upload leaves the old suggestion in place.
        long replacingBytes = sizeOf(suggestions.get(playerId));
        long nextTotal = suggestions.values().stream().mapToLong(ServerSuggestionStore::sizeOf).sum()
                - replacingBytes + sizeOf(packs);
        if (nextTotal > MAX_STORED_BYTES) {
            return false;
        }
        // Replacing a player's entry keeps that player's original position in the LinkedHashMap,
        // so summaries stay in the order of each player's first suggestion.
        suggestions.put(playerId, new Suggestion(playerId, playerName, packs));
        return true;
    }

    private static long sizeOf(Suggestion suggestion) {
        return suggestion == null ? 0L : sizeOf(suggestion.packs());
    }

    private static long sizeOf(List<CrlNetworkPayloads.ImagePackUpload> packs) {
        return packs.stream().mapToLong(pack -> pack.archive().length).sum();
    }

    synchronized Suggestion get(UUID playerId) {
        return suggestions.get(playerId);
    }

    synchronized boolean remove(UUID playerId) {
        return suggestions.remove(playerId) != null;
    }

    synchronized List<CrlNetworkPayloads.SuggestionSummary> summaries() {
        List<CrlNetworkPayloads.SuggestionSummary> result = new ArrayList<>();
        for (Suggestion suggestion : suggestions.values()) {
            result.add(new CrlNetworkPayloads.SuggestionSummary(
                    suggestion.playerId(), suggestion.playerName(),
                    suggestion.packs().stream().map(CrlNetworkPayloads.ImagePackUpload::title).toList()));
        }
        return List.copyOf(result);
    }

    record Suggestion(UUID playerId, String playerName,
                      List<CrlNetworkPayloads.ImagePackUpload> packs) {
        Suggestion {
            // The copy keeps later changes to the caller's list out of the stored suggestion and
            // out of the size already counted for it.
            packs = List.copyOf(packs);
        }
    }
}
