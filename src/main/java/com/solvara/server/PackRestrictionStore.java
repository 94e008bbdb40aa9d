/*
 * Persists one on/off pack-restriction flag to a text file and caches it in a volatile field, so
 * reads on other threads see the value from the latest save.
 */
package com.solvara.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class PackRestrictionStore {
    private final Path path;

    private volatile boolean restricted;

    PackRestrictionStore(final Path serverDirectory) throws IOException {
        this.path = serverDirectory.resolve("CRL/restrict-packs.txt");
        // A missing file, or any trimmed text other than "true" in any letter case, reads as
        // false.
        this.restricted = Files.isRegularFile(this.path)
                && Boolean.parseBoolean(Files.readString(this.path).trim());
    }

    boolean restricted() {
        return this.restricted;
    }

    synchronized void save(final boolean restricted) throws IOException {
        Files.createDirectories(this.path.getParent());
        // The flag is written to a sibling temp file and then moved over the target; the cache
        // changes only if the move succeeds.
        final Path temporary = this.path.resolveSibling(this.path.getFileName() + ".tmp");
        Files.writeString(temporary, Boolean.toString(restricted));
        Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING);
        this.restricted = restricted;
    }
}
