package com.solvara.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites resource-pack zips whose entry names contain backslashes, storing them with '/'
 * separators instead. The original archive is kept next to the repaired one as a backup.
 */
public final class CrlZipRepair {

    static final String BACKUP_SUFFIX = ".invalid-zip-backup";

    private CrlZipRepair() {
    }

    /** Real file names use '/'; a '\' inside a name marks a malformed entry. */
    public static boolean isMalformedEntryName(String name) {
        return name != null && name.indexOf('\\') >= 0;
    }

    private static boolean isDirectoryEntry(ZipEntry entry) {
        String name = entry.getName();
        // The trailing backslash test makes Windows-style folder entries count as directories as
        // well.
        return entry.isDirectory() || name.endsWith("/") || name.endsWith("\\");
    }

    public static boolean needsRepair(Path archive) {
        if (archive == null || !Files.isRegularFile(archive)
                || !archive.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return false;
        }
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!isDirectoryEntry(entry) && isMalformedEntryName(entry.getName())) {
                    return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            return false; // Unreadable archives are not treated as repairable.
        }
    }

    /**
     * Replaces a malformed archive with a rebuilt copy and returns the path of the preserved
     * original. Returns {@code null} when no repair was needed.
     */
    public static Path repair(Path archive) throws IOException {
        if (!needsRepair(archive)) {
            return null;
        }
        // The new archive is written beside the original under a temporary name, so the original
        // is untouched if writing fails.
        Path replacement = archive.resolveSibling(archive.getFileName() + ".crl-repair-tmp");
        try {
            try (ZipFile source = new ZipFile(archive.toFile());
                 ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(replacement))) {
                // A list makes each lookup linear, so very large archives cost quadratic time; the
                // first entry wins when names such as a\b and a/b collide.
                List<String> seen = new ArrayList<>();
                Enumeration<? extends ZipEntry> entries = source.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (isDirectoryEntry(entry)) {
                        continue; // Folders are implied by the file paths.
                    }
                    String name = entry.getName().replace('\\', '/');
                    if (seen.contains(name)) {
                        continue; // Only the first entry for each normalized name is kept.
                    }
                    seen.add(name);
                    // A fresh entry carries only the name, so timestamps and the compression
                    // method from the source are not copied.
                    zip.putNextEntry(new ZipEntry(name));
                    try (InputStream in = source.getInputStream(entry)) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            }
            Path backup = archive.resolveSibling(archive.getFileName() + BACKUP_SUFFIX);
            // Preserve the original before removing its active name. If promotion then fails, the
            // backup is moved back into place.
            Files.move(archive, backup, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(replacement, archive, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException promotionFailure) {
                try {
                    Files.move(backup, archive, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException restoreFailure) {
                    promotionFailure.addSuppressed(restoreFailure);
                }
                throw promotionFailure;
            }
            return backup;
        } finally {
            // This runs on every path; after a successful promotion the temporary name no longer
            // exists, so it does nothing.
            Files.deleteIfExists(replacement);
        }
    }

    /**
     * Rebuilds every malformed archive in the folder and returns the repaired file names.
     */
    public static List<String> repairAll(Path resourcePackDirectory) {
        if (resourcePackDirectory == null || !Files.isDirectory(resourcePackDirectory)) {
            return List.of();
        }
        List<String> repaired = new ArrayList<>();
        try (Stream<Path> children = Files.list(resourcePackDirectory)) {
            // The listing is collected first, so files renamed during repair, such as the backup,
            // are not revisited; on a later run a backup no longer ends in .zip.
            for (Path child : children.filter(Files::isRegularFile).toList()) {
                try {
                    if (repair(child) != null) {
                        repaired.add(child.getFileName().toString());
                    }
                } catch (IOException | RuntimeException failure) {
                    CombinedResourceLoaderClient.LOGGER.warn("Could not repair the malformed resource pack archive {}", child, failure);
                }
            }
        } catch (IOException failure) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not scan {} for malformed resource pack archives", resourcePackDirectory, failure);
        }
        // The returned list cannot be modified.
        return List.copyOf(repaired);
    }
}
