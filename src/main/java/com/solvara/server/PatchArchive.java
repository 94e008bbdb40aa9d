/*
 * Parses a client-supplied zip of resource overrides into immutable maps of PNG textures, their
 * .png.mcmeta metadata and OGG sounds. read streams each entry once and rejects unsafe or
 * duplicate names, paths outside assets, and oversize data. After the loop it requires a manifest,
 * at least one texture or sound, and a matching PNG for every metadata entry. parseResourceEntry
 * turns paths into identifiers, readEntry enforces per-kind byte caps, and read keeps a running
 * decompressed total.
 */
package com.solvara.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.resources.Identifier;

/**
 * Validates the restricted patch archive format accepted from clients.
 */
public final class PatchArchive {
    public static final String MANIFEST_ENTRY = "crl-patch.json";

    /**
     * Per-entry caps on decompressed size, chosen by resource kind; the manifest uses the metadata
     * cap.
     */
    private static final int MAX_TEXTURE_BYTES = 16 * 1024 * 1024;
    private static final int MAX_SOUND_BYTES = 32 * 1024 * 1024;
    private static final int MAX_METADATA_BYTES = 1024 * 1024;
    /**
     * Ceiling on the summed decompressed bytes: four 16 MiB textures reach exactly 64 MiB and
     * pass, because the test is "greater than", but one more byte fails.
     */
    private static final long MAX_UNCOMPRESSED_BYTES = 64L * 1024 * 1024;

    private PatchArchive() {
    }

    /**
     * Reads a patch archive while enforcing per-entry and total size limits.
     */
    public static Contents read(final byte[] archive) throws IOException {
        // This 32 MiB cap applies to the compressed input; decompressed limits are enforced
        // separately inside the loop.
        if (archive.length == 0 || archive.length > 32 * 1024 * 1024) {
            throw new IOException("CRL patch archive is empty or too large");
        }

        final Map<Identifier, byte[]> textures = new LinkedHashMap<>();
        final Map<Identifier, byte[]> metadata = new HashMap<>();
        final Map<Identifier, byte[]> sounds = new LinkedHashMap<>();
        // Normalized names already seen, so a repeated path is rejected instead of silently
        // replacing earlier data.
        final Set<String> entries = new HashSet<>();
        boolean manifestFound = false;
        long uncompressed = 0L;

        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // Directories are intentionally non-semantic; they cannot become resources.
                    continue;
                }

                // Backslashes become slashes before the safety and duplicate checks, so
                // "assets\x.png" and "assets/x.png" count as the same entry.
                final String name = entry.getName().replace('\\', '/');
                if (!safeEntryName(name) || !entries.add(name)) {
                    throw new IOException("Unsafe or duplicate patch entry: " + name);
                }

                if (name.equals(MANIFEST_ENTRY)) {
                    final byte[] manifest = readEntry(zip, MAX_METADATA_BYTES);
                    // Manifest bytes count toward the total but are not parsed or returned; the
                    // total is tested only after the next resource entry.
                    uncompressed += manifest.length;
                    manifestFound = true;
                    continue;
                }

                // Null means the path is outside assets/<namespace>/, has an unsupported
                // extension, or does not form a valid identifier.
                final ResourceEntry resource = parseResourceEntry(name);
                if (resource == null) {
                    throw new IOException("Patch entries must be PNG or OGG resources: " + name);
                }

                final int limit = switch (resource.kind()) {
                    case TEXTURE -> MAX_TEXTURE_BYTES;
                    case METADATA -> MAX_METADATA_BYTES;
                    case SOUND -> MAX_SOUND_BYTES;
                };
                // readEntry throws as soon as this entry passes its kind's cap, before the running
                // total is checked.
                final byte[] data = readEntry(zip, limit);
                uncompressed += data.length;
                if (uncompressed > MAX_UNCOMPRESSED_BYTES) {
                    throw new IOException("CRL patch expands beyond its safety limit");
                }

                switch (resource.kind()) {
                    case TEXTURE -> textures.put(resource.resourceId(), data);
                    case METADATA -> metadata.put(resource.resourceId(), data);
                    case SOUND -> sounds.put(resource.resourceId(), data);
                }
            }
        }

        if (!manifestFound) {
            throw new IOException("CRL patch is missing " + MANIFEST_ENTRY);
        }
        // An archive holding only a manifest and .mcmeta files fails here.
        if (textures.isEmpty() && sounds.isEmpty()) {
            throw new IOException("CRL patch does not contain any textures or sounds");
        }
        // Metadata keys are texture identifiers with ".mcmeta" stripped, so each must equal a PNG
        // key from the same archive, in whatever order the entries appeared.
        for (final Identifier metadataId : metadata.keySet()) {
            if (!textures.containsKey(metadataId)) {
                throw new IOException("Patch metadata has no matching PNG: " + metadataId);
            }
        }
        return new Contents(textures, metadata, sounds);
    }

    /**
     * Rejects blank names, absolute paths, any colon, a bare "..", and names containing "../". For
     * example, "assets/x/../y.png" fails, while "assets/x..y.png" passes.
     */
    private static boolean safeEntryName(final String name) {
        return !name.isBlank()
                && !name.startsWith("/")
                && !name.equals("..")
                && !name.contains("../")
                && !name.contains(":");
    }

    /**
     * Maps assets/<namespace>/<path> to an identifier and kind. For example,
     * "assets/minecraft/textures/block/stone.png.mcmeta" yields minecraft:textures/block/stone.png
     * as METADATA, keyed like its PNG.
     */
    private static ResourceEntry parseResourceEntry(final String name) {
        if (!name.startsWith("assets/")) {
            return null;
        }
        final String remainder = name.substring("assets/".length());
        final int slash = remainder.indexOf('/');
        // Rejects an empty namespace, as in "assets//x.png", and an empty path, as in
        // "assets/ns/".
        if (slash <= 0 || slash == remainder.length() - 1) {
            return null;
        }
        final String namespace = remainder.substring(0, slash);
        final String path = remainder.substring(slash + 1);
        if (path.endsWith(".png.mcmeta")) {
            final Identifier textureId = Identifier.tryBuild(
                    namespace,
                    path.substring(0, path.length() - ".mcmeta".length()));
            return textureId == null
                    ? null
                    : new ResourceEntry(textureId, ResourceKind.METADATA);
        }
        if (path.endsWith(".png")) {
            final Identifier textureId = Identifier.tryBuild(namespace, path);
            return textureId == null
                    ? null
                    : new ResourceEntry(textureId, ResourceKind.TEXTURE);
        }
        if (path.endsWith(".ogg")) {
            final Identifier soundId = Identifier.tryBuild(namespace, path);
            return soundId == null
                    ? null
                    : new ResourceEntry(soundId, ResourceKind.SOUND);
        }
        return null;
    }

    /**
     * Copies the current entry in 8 KiB chunks and throws once the decompressed size would pass
     * maximumBytes, whatever size the zip header declares. With a 1 MiB cap, an entry of exactly
     * 1,048,576 bytes passes, and one more byte fails.
     */
    private static byte[] readEntry(final ZipInputStream input, final int maximumBytes) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            // A zero-length read is skipped; only a negative result ends the entry.
            if (read == 0) {
                continue;
            }
            if (output.size() + read > maximumBytes) {
                throw new IOException("CRL patch entry exceeds its size limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public record Contents(
            Map<Identifier, byte[]> textures,
            Map<Identifier, byte[]> metadata,
            Map<Identifier, byte[]> sounds) {
        /**
         * Every byte array is cloned and each map is rebuilt unmodifiable, so later changes to the
         * caller's maps or arrays do not reach the record.
         */
        public Contents {
            textures = copy(textures);
            metadata = copy(metadata);
            sounds = copy(sounds);
        }

        /**
         * Form for patches without sounds; it passes an empty sound map through the canonical
         * constructor.
         */
        public Contents(
                final Map<Identifier, byte[]> textures,
                final Map<Identifier, byte[]> metadata) {
            this(textures, metadata, Map.of());
        }

        private static Map<Identifier, byte[]> copy(final Map<Identifier, byte[]> source) {
            final Map<Identifier, byte[]> copy = new LinkedHashMap<>();
            source.forEach((key, value) -> copy.put(key, value.clone()));
            return Map.copyOf(copy);
        }
    }

    private record ResourceEntry(Identifier resourceId, ResourceKind kind) {
    }

    private enum ResourceKind {
        TEXTURE,
        METADATA,
        SOUND
    }
}
