/*
 * Holds the server patch data currently applied on the client: textures, their metadata and sounds
 * merged from a list of patch archives. This data is exposed as one extra pack appended after the
 * others. All state sits in static immutable collections that are replaced together under the
 * class lock. applyArchives reports whether the data changed by comparing SHA-256 hashes of the
 * archive bytes. clear empties everything, and appendOverlay adds the overlay only when there is
 * something to show.
 */
package com.solvara.client;

import com.solvara.server.FileHashes;
import com.solvara.server.PatchArchive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public final class ClientServerPatchManager {
    private static List<String> activeHashes = List.of();
    private static Map<Identifier, byte[]> textures = Map.of();
    private static Map<Identifier, byte[]> metadata = Map.of();
    private static Map<Identifier, byte[]> sounds = Map.of();

    private ClientServerPatchManager() {
    }

    /**
     * Later archives override earlier ones per identifier. A texture's metadata always comes from
     * the same archive as the texture, so a later texture without metadata removes an earlier
     * one's metadata. All archives are read before anything is stored, so a failure leaves the
     * previous state unchanged.
     */
    public static synchronized boolean applyArchives(List<Path> archives) throws java.io.IOException {
        List<String> hashes = new ArrayList<>(archives.size());
        Map<Identifier, byte[]> mergedTextures = new LinkedHashMap<>();
        Map<Identifier, byte[]> mergedMetadata = new LinkedHashMap<>();
        Map<Identifier, byte[]> mergedSounds = new LinkedHashMap<>();
        for (Path archive : archives) {
            byte[] bytes = Files.readAllBytes(archive);
            hashes.add(FileHashes.sha256(bytes));
            PatchArchive.Contents contents = PatchArchive.read(bytes);
            for (Map.Entry<Identifier, byte[]> entry : contents.textures().entrySet()) {
                mergedTextures.put(entry.getKey(), entry.getValue().clone());
                byte[] matchingMetadata = contents.metadata().get(entry.getKey());
                if (matchingMetadata == null) {
                    mergedMetadata.remove(entry.getKey());
                } else {
                    mergedMetadata.put(entry.getKey(), matchingMetadata.clone());
                }
            }
            contents.sounds().forEach((id, soundBytes) -> mergedSounds.put(id, soundBytes.clone()));
        }
        // The comparison uses the ordered hash list, so the same archives given in a different
        // order count as a change.
        if (activeHashes.equals(hashes)) {
            return false;
        }
        activeHashes = List.copyOf(hashes);
        textures = Map.copyOf(mergedTextures);
        metadata = Map.copyOf(mergedMetadata);
        sounds = Map.copyOf(mergedSounds);
        return true;
    }

    public static synchronized boolean clear() {
        if (activeHashes.isEmpty() && textures.isEmpty() && sounds.isEmpty()) {
            return false;
        }
        activeHashes = List.of();
        textures = Map.of();
        metadata = Map.of();
        sounds = Map.of();
        return true;
    }

    public static synchronized List<PackResources> appendOverlay(List<PackResources> packs) {
        // With no patch data, the caller's list is returned as is.
        if (textures.isEmpty() && sounds.isEmpty()) {
            return packs;
        }
        List<PackResources> result = new ArrayList<>(packs.size() + 1);
        result.addAll(packs);
        // The overlay goes last in the list.
        result.add(new ServerPatchPackResources(textures, metadata, sounds));
        return List.copyOf(result);
    }
}
