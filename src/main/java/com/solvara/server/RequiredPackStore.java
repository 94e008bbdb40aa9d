/*
 * Keeps the set of pack ids the server requires. The set is loaded once from a versioned JSON file
 * under CRL in the server directory and rewritten whole on each save. The getter returns a fresh
 * unmodifiable copy, so callers cannot change the cached set.
 */
package com.solvara.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RequiredPackStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int SCHEMA_VERSION = 1;

    private final Path path;
    private Set<String> requiredPackIds;

    RequiredPackStore(final Path serverDirectory) throws IOException {
        this.path = serverDirectory.resolve("CRL").resolve("required-packs.json");
        this.requiredPackIds = load(this.path);
    }

    Set<String> requiredPackIds() {
        return Set.copyOf(this.requiredPackIds);
    }

    void save(final Set<String> ids) throws IOException {
        // The cache is replaced before the file is written, so if the write throws, memory holds
        // the new set while the file still holds the old one.
        this.requiredPackIds = Set.copyOf(new LinkedHashSet<>(ids));
        Files.createDirectories(this.path.getParent());
        try (Writer writer = Files.newBufferedWriter(this.path)) {
            // The list order follows Set.copyOf iteration, which is unspecified, so the order in
            // the file can differ between saves.
            GSON.toJson(new Data(SCHEMA_VERSION, List.copyOf(this.requiredPackIds)), writer);
        }
    }

    /**
     * An absent file, malformed JSON, a different schema version or a missing id list gives an
     * empty set rather than an exception; only JsonSyntaxException is caught, and other failures
     * propagate.
     */
    private static Set<String> load(final Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            return Set.of();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            final Data data;
            try {
                data = GSON.fromJson(reader, Data.class);
            } catch (final JsonSyntaxException e) {
                return Set.of();
            }
            if (data == null || data.schemaVersion != SCHEMA_VERSION || data.requiredPackIds == null) {
                return Set.of();
            }
            return Set.copyOf(new LinkedHashSet<>(data.requiredPackIds));
        }
    }

    private record Data(int schemaVersion, List<String> requiredPackIds) {
    }
}
