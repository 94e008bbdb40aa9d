/*
 * Keeps a persisted set of file names for packs recorded as coming from a server, stored as a JSON
 * array under CrlStorage.base(). The set is loaded lazily on first use and cached in a static
 * field. record adds a name and rewrites the whole file, and isServerPackId checks ids of the form
 * "file/<name>" against the set. Both public methods are synchronized, so the lazy load and the
 * updates share one lock.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ServerPackOrigins {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first names() call; insertion order is kept, so the file lists names in the
     * order they were recorded.
     */
    private static Set<String> fileNames;

    private ServerPackOrigins() {
    }

    public static synchronized void record(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return;
        }
        // Writes only when the name is new. If the save fails, the name is still in the in-memory
        // set, so it counts for this session but may be missing after a restart.
        if (names().add(fileName)) {
            try {
                save(defaultPath(), names());
            } catch (IOException exception) {
                CombinedResourceLoaderClient.LOGGER.warn("Could not record the origin of server pack {}", fileName, exception);
            }
        }
    }

    public static synchronized boolean isServerPackId(String packId) {
        // For "file/pack.zip" the name "pack.zip" is looked up; an id without the prefix is always
        // false.
        return packId != null
                && packId.startsWith("file/")
                && names().contains(packId.substring("file/".length()));
    }

    private static Set<String> names() {
        if (fileNames == null) {
            fileNames = load(defaultPath());
        }
        return fileNames;
    }

    /**
     * Never throws. A missing file or a non-array root gives an empty set, and a read or parse
     * failure keeps whatever names were added before it. Blank entries and non-primitive entries
     * are skipped.
     */
    static Set<String> load(Path path) {
        Set<String> result = new LinkedHashSet<>();
        if (!Files.isRegularFile(path)) {
            return result;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            var json = JsonParser.parseReader(reader);
            if (!json.isJsonArray()) {
                return result;
            }
            JsonArray array = json.getAsJsonArray();
            for (JsonElement element : array) {
                if (element.isJsonPrimitive() && !element.getAsString().isBlank()) {
                    result.add(element.getAsString());
                }
            }
        } catch (IOException | RuntimeException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not read server pack origins from {}", path, exception);
        }
        return result;
    }

    static void save(Path path, Set<String> names) throws IOException {
        var array = new JsonArray();
        names.forEach(array::add);
        Files.createDirectories(path.getParent());
        // Writes to a sibling .tmp file and then moves it over the target, so readers see either
        // the old file or the complete new one.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary)) {
            GSON.toJson(array, writer);
        }
        // Fall back to a plain replace where the file system cannot move atomically.
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path defaultPath() {
        return CrlStorage.base().resolve("server_pack_origins.json");
    }
}
