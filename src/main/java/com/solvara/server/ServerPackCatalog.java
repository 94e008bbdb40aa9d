/*
 * Builds the list of resource packs the server offers from the CRL/texturepack folder. Each pack
 * folder is turned into a reproducible zip in a cache folder, and each zip file is used as it is.
 * scan checks every candidate's size, archive layout and root pack.mcmeta, gives it an id derived
 * from its file name, hashes it, and then appends any extra packs the caller passes in. A
 * candidate that fails is logged and left out rather than stopping the scan. The resulting catalog
 * never changes, and lookups walk its list in order.
 */
package com.solvara.server;

import com.solvara.CombinedResourceLoader;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.network.ServerPackInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ServerPackCatalog {
    public static final String PACK_DIRECTORY = "CRL/texturepack";
    private static final String CACHE_DIRECTORY = "CRL/cache/server-packs";
    /**
     * Limits enforced by validateResourcePack: 100,000 entries, 64 MiB declared uncompressed size
     * per file, and 512 MiB declared uncompressed size summed over all files.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 100_000;
    private static final long MAX_ARCHIVE_ENTRY_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_EXPANDED_ARCHIVE_BYTES = 512L * 1024L * 1024L;

    private final List<OfferedPack> packs;

    private ServerPackCatalog(List<OfferedPack> packs) {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the catalog, and packs() can hand this list out directly.
        this.packs = List.copyOf(packs);
    }

    public static ServerPackCatalog scan(Path serverDirectory) throws IOException {
        return scan(serverDirectory, List.of());
    }

    /**
     * Folder packs come first, in case-insensitive file-name order, followed by additionalPacks in
     * their given order. Ids must be unique across both groups, and the first pack to claim an id
     * keeps it.
     */
    static ServerPackCatalog scan(Path serverDirectory, List<OfferedPack> additionalPacks) throws IOException {
        Path root = serverDirectory.resolve(PACK_DIRECTORY);
        Path cache = serverDirectory.resolve(CACHE_DIRECTORY);
        // Both folders are created if absent, so a fresh server gets an empty catalog instead of
        // Files.list failing.
        Files.createDirectories(root);
        Files.createDirectories(cache);
        List<Path> candidates;
        try (Stream<Path> stream = Files.list(root)) {
            // Only subfolders and files ending in .zip (any letter case) are candidates; anything
            // else in the folder is ignored.
            candidates = stream
                    .filter(path -> Files.isDirectory(path)
                            || (Files.isRegularFile(path)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
        List<OfferedPack> packs = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Path candidate : candidates) {
            try {
                // A folder is first packed into a cached zip, so the size check, validation and
                // hashing below all apply to the same zip bytes that are served.
                Path archive = Files.isDirectory(candidate) ? archiveDirectory(candidate, cache) : candidate;
                long size = Files.size(archive);
                // This limit applies to the compressed archive size; the uncompressed total is
                // capped separately in validateResourcePack.
                if (size > CrlNetworkPayloads.MAX_PACK_BYTES) {
                    throw new IOException(candidate.getFileName() + " exceeds the CRL server-pack size limit");
                }
                validateResourcePack(archive);
                String relativeName = candidate.getFileName().toString();
                String id = stableId(relativeName);
                // Names that differ only in letter case, such as Pack.zip and pack.zip, produce
                // the same id. The later one in sort order fails here and is skipped by the catch
                // below.
                if (!ids.add(id)) {
                    throw new IOException("Duplicate CRL server-pack id: " + id);
                }
                String hash = FileHashes.sha256(archive);
                packs.add(new OfferedPack(
                        new ServerPackInfo(id, displayName(relativeName), size, hash, false),
                        archive.toAbsolutePath().normalize(),
                        candidate.toAbsolutePath().normalize()));
            } catch (IOException | RuntimeException exception) {
                // One bad pack is logged and dropped, and the loop carries on with the next
                // candidate.
                CombinedResourceLoader.LOGGER.warn(
                        "Ignoring invalid CRL server pack {}", candidate.getFileName(), exception);
            }
        }
        for (OfferedPack pack : additionalPacks) {
            // A URL pack whose id is already used by a folder pack or an earlier URL pack is
            // dropped with a warning.
            if (ids.add(pack.info().id())) {
                packs.add(pack);
            } else {
                CombinedResourceLoader.LOGGER.warn(
                        "Ignoring duplicate CRL URL-pack id {}", pack.info().id());
            }
        }
        return new ServerPackCatalog(packs);
    }

    public List<OfferedPack> packs() {
        return packs;
    }

    public List<ServerPackInfo> descriptors() {
        return packs.stream().map(OfferedPack::info).toList();
    }

    /**
     * Passes true to withRequired for each pack whose id is in requiredPackIds and false for the
     * rest; ids in the set that match no pack are ignored.
     */
    public List<ServerPackInfo> descriptors(Set<String> requiredPackIds) {
        return packs.stream()
                .map(pack -> pack.info().withRequired(requiredPackIds.contains(pack.info().id())))
                .toList();
    }

    /**
     * Both id and hash must match, so a request that names any hash other than the pack's current
     * one gets null.
     */
    public OfferedPack find(String id, String hash) {
        for (OfferedPack pack : packs) {
            if (pack.info().id().equals(id) && pack.info().sha256().equals(hash)) {
                return pack;
            }
        }
        return null;
    }

    public boolean containsId(String id) {
        return packs.stream().anyMatch(pack -> pack.info().id().equals(id));
    }

    public OfferedPack findById(String id) {
        return packs.stream().filter(pack -> pack.info().id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Example: "My Pack!.zip" lowercases to "my pack!.zip" and loses the extension. Each run of
     * other characters becomes one dash ("my-pack-"), and edge dashes are trimmed to give
     * "my-pack". It then gets a dash plus the first 10 characters of the hash of "my pack!.zip".
     * The hash covers the full lowercased name, extension included, so a folder "pack" and a file
     * "pack.zip" get different ids.
     */
    static String stableId(String relativeName) {
        String lower = relativeName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip")) {
            lower = lower.substring(0, lower.length() - 4);
        }
        String stem = lower.replaceAll("[^a-z0-9._-]+", "-").replaceAll("^-+|-+$", "");
        // A name made only of stripped characters, such as "!!!.zip", falls back to the stem
        // "pack"; its hash suffix is still taken from the full name.
        if (stem.isBlank()) {
            stem = "pack";
        }
        // The stem is capped at 72 characters, so an id is at most 72 + 1 + 10 = 83 characters.
        stem = stem.substring(0, Math.min(72, stem.length()));
        return stem + "-" + FileHashes.sha256(relativeName.toLowerCase(Locale.ROOT)).substring(0, 10);
    }

    /**
     * Only a trailing ".zip" in any letter case is removed; the rest of the name keeps its
     * original case for display.
     */
    private static String displayName(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
    }

    /**
     * Requires a regular pack.mcmeta at the folder's top level. The zip is written to a temporary
     * file, hashed, and stored as <id>-<first 16 hash characters>.zip, so an unchanged folder maps
     * to the same cache file on every scan.
     */
    private static Path archiveDirectory(Path source, Path cache) throws IOException {
        if (!Files.isRegularFile(source.resolve("pack.mcmeta"))) {
            throw new IOException(source.getFileName() + " does not contain pack.mcmeta");
        }
        String id = stableId(source.getFileName().toString());
        // The temporary file is created inside the cache folder, so the later move stays on one
        // file system and can be atomic.
        Path temporary = Files.createTempFile(cache, id + "-", ".tmp");
        try {
            List<Path> files;
            try (Stream<Path> stream = Files.walk(source)) {
                // Entries are sorted by relative path, and each timestamp is set to zero below, so the
                // same tree always produces the same bytes and the same hash.
                files = stream.filter(Files::isRegularFile)
                        .sorted(Comparator.comparing(path -> source.relativize(path).toString()))
                        .toList();
            }
            try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(temporary))) {
                for (Path file : files) {
                    if (Files.isSymbolicLink(file)) {
                        throw new IOException("Symbolic links are not allowed in CRL server packs: " + file);
                    }
                    // Each file's normalized path must stay under the normalized source folder;
                    // otherwise the whole folder is rejected.
                    Path normalized = file.toAbsolutePath().normalize();
                    if (!normalized.startsWith(source.toAbsolutePath().normalize())) {
                        throw new IOException("Pack file escapes its source directory: " + file);
                    }
                    // Zip entry names always use forward slashes, whatever separator the platform
                    // uses.
                    String entryName = source.relativize(file).toString().replace('\\', '/');
                    ZipEntry entry = new ZipEntry(entryName);
                    entry.setTime(0L);
                    output.putNextEntry(entry);
                    try (InputStream input = Files.newInputStream(file)) {
                        input.transferTo(output);
                    }
                    output.closeEntry();
                }
            }
            String hash = FileHashes.sha256(temporary);
            Path target = cache.resolve(id + "-" + hash.substring(0, 16) + ".zip");
            // When a zip with this name already exists it is reused and the new copy is discarded.
            // The name embeds the content hash prefix, so the existing file is taken to hold the
            // same content.
            if (!Files.exists(target)) {
                moveAtomically(temporary, target);
            } else {
                Files.deleteIfExists(temporary);
            }
            return target;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Checks entry names and declared sizes from the zip directory without extracting anything. An
     * entry is rejected for a leading slash, a "../" segment, the name "..", or a name repeated
     * once backslashes become slashes. A file is rejected if its size is unknown (-1) or over 64
     * MiB. The archive is rejected if its files sum past 512 MiB or it has more than 100,000
     * entries.
     */
    public static void validateResourcePack(Path archive) throws IOException {
        if (!Files.isRegularFile(archive)) {
            throw new IOException("Missing CRL server pack: " + archive);
        }
        boolean metadataFound = false;
        Set<String> names = new HashSet<>();
        int entryCount = 0;
        long expandedBytes = 0L;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (++entryCount > MAX_ARCHIVE_ENTRIES) {
                    throw new IOException("Resource pack contains too many entries: " + archive.getFileName());
                }
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith("/") || name.contains("../") || name.equals("..")
                        || !names.add(name)) {
                    throw new IOException("Unsafe or duplicate resource-pack entry: " + name);
                }
                if (!entry.isDirectory()) {
                    long entrySize = entry.getSize();
                    if (entrySize < 0L || entrySize > MAX_ARCHIVE_ENTRY_BYTES) {
                        throw new IOException("Resource-pack entry exceeds its safety limit: " + name);
                    }
                    expandedBytes += entrySize;
                    if (expandedBytes > MAX_EXPANDED_ARCHIVE_BYTES) {
                        throw new IOException("Resource pack expands beyond its safety limit: " + archive.getFileName());
                    }
                }
                // Only a file entry named exactly pack.mcmeta at the archive root counts; a
                // directory with that name, or the file in a subfolder, does not.
                metadataFound |= name.equals("pack.mcmeta") && !entry.isDirectory();
            }
        }
        if (!metadataFound) {
            throw new IOException(archive.getFileName() + " does not contain a root pack.mcmeta");
        }
    }

    /**
     * Checks only that the archive exists and has a root pack.mcmeta, without scanning its other entries.
     */
    public static void validateResourcePackMetadata(Path archive) throws IOException {
        if (!Files.isRegularFile(archive)) {
            throw new IOException("Missing resource pack: " + archive.getFileName());
        }
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry metadata = zip.getEntry("pack.mcmeta");
            if (metadata == null || metadata.isDirectory()) {
                throw new IOException(archive.getFileName() + " does not contain a root pack.mcmeta");
            }
        }
    }

    /**
     * Falls back to a plain replacing move when the file system cannot move atomically.
     */
    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * archive is the zip that is hashed and served; source is the folder or zip it came from, and
     * for a zip candidate both are the same path.
     */
    public record OfferedPack(ServerPackInfo info, Path archive, Path source) {}
}
