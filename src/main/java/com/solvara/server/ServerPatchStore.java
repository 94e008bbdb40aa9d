/*
 * Keeps at most one patch archive per scope id on disk, plus a patches.json index that describes
 * them, and reloads that index when constructed. publish validates and writes an archive, raises
 * the scope's revision and rewrites the index. find and applicable answer from the in-memory map.
 * Every public method apart from the constructor is synchronized on the store, so one thread at a
 * time changes the map and the files.
 */
package com.solvara.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvara.network.ServerPatchInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Durable store for published patch archives, one per pack scope, indexed in a JSON file under the
 * server's patch directory.
 */
public final class ServerPatchStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PATCH_DIRECTORY = "CRL/patches";
    private static final String INDEX_FILE = "patches.json";

    private final Path root;
    private final Path indexPath;
    /**
     * Keyed by scope id, with "" standing for the universal patch; it is filled from the index at
     * construction and kept in step with it by publish.
     */
    private final Map<String, StoredPatch> patches = new LinkedHashMap<>();

    public ServerPatchStore(Path serverDirectory) throws IOException {
        this.root = serverDirectory.resolve(PATCH_DIRECTORY);
        this.indexPath = root.resolve(INDEX_FILE);
        Files.createDirectories(root);
        load();
    }

    public synchronized StoredPatch publish(String scopePackId, byte[] archive) throws IOException {
        // This runs before anything is written, so if PatchArchive.read throws, neither the files
        // nor the map change.
        PatchArchive.read(archive);
        String hash = FileHashes.sha256(archive);
        long previousRevision = patches.containsKey(scopePackId)
                ? patches.get(scopePackId).info().revision() : 0L;
        // The revision is the current time in milliseconds unless that would not exceed the
        // previous one, so each scope's revisions strictly increase. For example, with a previous
        // revision of 1000 and a clock reading 900, the new revision is 1001.
        long revision = Math.max(System.currentTimeMillis(), previousRevision + 1L);
        // The file name depends only on the scope, so publishing again for the same scope
        // overwrites the old archive rather than adding a file. Hashing the id keeps its
        // characters out of the file name.
        String fileName = scopePackId.isEmpty()
                ? "universal.zip"
                : "pack-" + FileHashes.sha256(scopePackId).substring(0, 16) + ".zip";
        Path target = root.resolve(fileName);
        // The bytes go to a temporary file in the same folder and are then moved over the target.
        Path temporary = Files.createTempFile(root, fileName, ".tmp");
        try {
            Files.write(temporary, archive);
            moveAtomically(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
        StoredPatch patch = new StoredPatch(
                new ServerPatchInfo(scopePackId, revision, archive.length, hash), target);
        patches.put(scopePackId, patch);
        // The index is rewritten after the map is updated, so it records the new revision and
        // hash.
        save();
        return patch;
    }

    public synchronized StoredPatch find(String scopePackId, String hash) {
        StoredPatch patch = patches.get(scopePackId);
        // Returns null when the scope has no patch or when its current hash differs from the
        // requested one.
        return patch != null && patch.info().sha256().equals(hash) ? patch : null;
    }

    /**
     * Returns the universal patch first, if there is one, then the patch of each selected pack
     * that has one, in the order of selectedPackIds.
     */
    public synchronized List<StoredPatch> applicable(List<String> selectedPackIds) {
        List<StoredPatch> result = new ArrayList<>();
        // The empty scope id holds the universal patch.
        StoredPatch universal = patches.get("");
        if (universal != null) {
            result.add(universal);
        }
        for (String packId : selectedPackIds) {
            StoredPatch patch = patches.get(packId);
            if (patch != null) {
                result.add(patch);
            }
        }
        return List.copyOf(result);
    }

    private void load() throws IOException {
        // A missing index means an empty store, as on first start.
        if (!Files.isRegularFile(indexPath)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(indexPath)) {
            Index index = GSON.fromJson(reader, Index.class);
            if (index == null || index.patches == null) {
                return;
            }
            for (Metadata metadata : index.patches) {
                Path archive = root.resolve(metadata.fileName).normalize();
                // Index entries are skipped silently when their file name resolves outside the
                // patch folder or the file is missing. They are also skipped when the file's
                // length or hash no longer matches the index.
                if (!archive.startsWith(root.normalize()) || !Files.isRegularFile(archive)) {
                    continue;
                }
                byte[] bytes = Files.readAllBytes(archive);
                if (bytes.length != metadata.size
                        || !FileHashes.sha256(bytes).equals(metadata.sha256)) {
                    continue;
                }
                // If PatchArchive.read rejects a remaining archive with a runtime exception, the
                // catch below turns it into an IOException and the whole load fails instead of
                // skipping that entry.
                PatchArchive.read(bytes);
                ServerPatchInfo info = new ServerPatchInfo(
                        metadata.scopePackId, metadata.revision, metadata.size, metadata.sha256);
                // If two index entries share a scope id, the later one replaces the earlier.
                patches.put(metadata.scopePackId, new StoredPatch(info, archive));
            }
        } catch (RuntimeException exception) {
            throw new IOException("Could not read the CRL server patch index", exception);
        }
    }

    private void save() throws IOException {
        // Sorted by scope id, so the order of the index file does not depend on the order of
        // publishes.
        List<Metadata> metadata = patches.values().stream()
                .sorted(Comparator.comparing(patch -> patch.info().scopePackId()))
                .map(patch -> new Metadata(patch.info().scopePackId(), patch.info().revision(),
                        patch.info().size(), patch.info().sha256(),
                        patch.archive().getFileName().toString()))
                .toList();
        // The index is written to a fixed temporary name and then moved over patches.json.
        Path temporary = indexPath.resolveSibling(INDEX_FILE + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary)) {
            GSON.toJson(new Index(metadata), writer);
        }
        moveAtomically(temporary, indexPath);
    }

    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public record StoredPatch(ServerPatchInfo info, Path archive) {
        public byte[] readBytes() throws IOException {
            return Files.readAllBytes(archive);
        }
    }

    private static final class Index {
        private List<Metadata> patches;

        private Index(List<Metadata> patches) {
            this.patches = patches;
        }
    }

    private static final class Metadata {
        private String scopePackId;
        private long revision;
        private long size;
        private String sha256;
        private String fileName;

        private Metadata(String scopePackId, long revision, long size,
                         String sha256, String fileName) {
            this.scopePackId = scopePackId;
            this.revision = revision;
            this.size = size;
            this.sha256 = sha256;
            this.fileName = fileName;
        }
    }
}
