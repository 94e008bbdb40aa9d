/*
 * Stores a per-player allow flag for suggestions in a properties file keyed by the player's UUID
 * string, where a player with no entry counts as allowed. Each change rewrites the whole file
 * through a temporary file, and all access to the shared Properties object happens under the
 * instance lock.
 */
package com.solvara.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

final class SuggestionAccessStore {
    private final Path path;
    private final Properties access = new Properties();

    SuggestionAccessStore(Path serverDirectory) throws IOException {
        this.path = serverDirectory.resolve("CRL/suggestion-access.properties");
        if (Files.isRegularFile(this.path)) {
            try (var input = Files.newInputStream(this.path)) {
                this.access.load(input);
            }
        }
    }

    synchronized boolean allowed(UUID playerId) {
        // A missing key defaults to "true"; any stored value other than "true", ignoring case,
        // means denied.
        return Boolean.parseBoolean(this.access.getProperty(playerId.toString(), "true"));
    }

    synchronized void save(UUID playerId, boolean allowed) throws IOException {
        this.access.setProperty(playerId.toString(), Boolean.toString(allowed));
        this.write();
    }

    synchronized void allowAll() throws IOException {
        // Clearing rather than writing true for everyone works because absent players default to
        // allowed.
        this.access.clear();
        this.write();
    }

    /**
     * Called only from synchronized methods, so the Properties contents cannot change while being
     * stored.
     */
    private void write() throws IOException {
        Files.createDirectories(this.path.getParent());
        var temporary = this.path.resolveSibling(this.path.getFileName() + ".tmp");
        try (var output = Files.newOutputStream(temporary)) {
            this.access.store(output, "Combined Resource Loader suggestion access");
        }
        Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING);
    }
}
