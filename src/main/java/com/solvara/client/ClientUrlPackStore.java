/*
 * Keeps the file-name-to-URL index in memory, loading it lazily from a JSON file on first use and
 * rewriting the whole file after each change. Pack ids are file names with the local-pack prefix
 * added. Loading drops entries whose URL no longer parses, and discards the whole file on a schema
 * mismatch or read error. Saving writes a temporary sibling and then moves it into place. The
 * static map is read or changed only from synchronized methods.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvara.resource.ResourcePackUrl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the file names of packs downloaded from URLs to the URL used to download them.
 */
public final class ClientUrlPackStore {
    public static final String LOCAL_PACK_PREFIX = "file/";

    /**
     * The schema version written to the index file.
     *
     * <p>A file whose schema version differs from this constant is discarded rather than
     * interpreted.
     */
    private static final int CURRENT_SCHEMA = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first access loads it from disk.
     */
    private static Map<String, String> urlsByFileName;

    private ClientUrlPackStore() {
    }

    /**
     * Returns a fresh map, so changes the caller makes do not reach the index.
     */
    public static synchronized Map<String, String> recordedPacks() {
        Map<String, String> byPackId = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries().entrySet()) {
            byPackId.put(LOCAL_PACK_PREFIX + entry.getKey(), entry.getValue());
        }
        return byPackId;
    }

    /**
     * Returns null for a null id or one without the local-pack prefix.
     */
    public static synchronized String urlForPackId(String packId) {
        if (packId == null || !packId.startsWith(LOCAL_PACK_PREFIX)) {
            return null;
        }
        return urlForFileName(packId.substring(LOCAL_PACK_PREFIX.length()));
    }

    public static synchronized String urlForFileName(String fileName) {
        return entries().get(fileName);
    }

    /**
     * Blank input is ignored. A new URL for an existing file name replaces the old one, and every
     * accepted call rewrites the file.
     */
    public static synchronized void record(String fileName, String url) {
        if (fileName == null || fileName.isBlank() || url == null || url.isBlank()) {
            return;
        }
        entries().put(fileName, url);
        save();
    }

    /**
     * The file is rewritten only when an entry was actually removed.
     */
    public static synchronized void forget(String fileName) {
        if (fileName != null && entries().remove(fileName) != null) {
            save();
        }
    }

    /**
     * Rejects any name whose normalized result is not a direct child of the folder. For example,
     * ../x.zip and sub/x.zip both have a parent other than the folder and throw.
     */
    public static Path archiveFor(Path resourcePackDirectory, String fileName) throws IOException {
        if (resourcePackDirectory == null || fileName == null || fileName.isBlank()) {
            throw new IOException("No resource-pack folder is available.");
        }
        Path base = resourcePackDirectory.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.getParent().equals(base)) {
            throw new IOException("Resource-pack path leaves the resource-pack folder.");
        }
        return target;
    }

    private static Map<String, String> entries() {
        if (urlsByFileName == null) {
            urlsByFileName = load();
        }
        return urlsByFileName;
    }

    private static Map<String, String> load() {
        Path path = defaultPath();
        if (!Files.isRegularFile(path)) {
            return new LinkedHashMap<>();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            StoredUrls stored = GSON.fromJson(reader, StoredUrls.class);
            // A file with another schema version, or without a packs object, yields an empty
            // index.
            if (stored == null || stored.schemaVersion != CURRENT_SCHEMA || stored.packs == null) {
                return new LinkedHashMap<>();
            }
            Map<String, String> valid = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : stored.packs.entrySet()) {
                try {
                    // The parse result is unused; it only decides whether the entry is kept.
                    ResourcePackUrl.parse(entry.getValue());
                    valid.put(entry.getKey(), entry.getValue());
                } catch (IllegalArgumentException exception) {
                    CombinedResourceLoaderClient.LOGGER.warn("Dropping invalid pack URL for {}", entry.getKey());
                }
            }
            return valid;
        } catch (IOException | RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not read the downloaded pack index", exception);
            return new LinkedHashMap<>();
        }
    }

    private static void save() {
        Path path = defaultPath();
        try {
            Files.createDirectories(path.getParent());
            // Writing to a sibling keeps the temporary file in the same folder, so the move below
            // replaces the index in one step where the filesystem allows it.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            StoredUrls stored = new StoredUrls();
            stored.schemaVersion = CURRENT_SCHEMA;
            stored.packs = new LinkedHashMap<>(entries());
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(stored, writer);
            }
            try {
                Files.move(
                        temporary,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Where an atomic move is unsupported, a plain replacing move is used instead.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // A save failure is only logged; the in-memory change remains in effect.
            CombinedResourceLoaderClient.LOGGER.warn("Could not save the downloaded pack index", exception);
        }
    }

    private static Path defaultPath() {
        return CrlStorage.urlPacksFile();
    }

    /**
     * Gson fills these fields by reflection, so their names are the JSON keys in the index file.
     */
    private static final class StoredUrls {
        private int schemaVersion;
        private Map<String, String> packs;
    }
}
