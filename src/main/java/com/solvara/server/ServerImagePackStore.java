/*
 * Checks uploaded ZIP packs, rebuilds each one into a new archive, and writes the results as ZIP
 * files into CRL/texturepack under the server directory. store runs prepare, which sanitizes every
 * upload and enforces per-request resource-count, resource-byte and rebuilt-size totals, then
 * storePrepared, which names each archive from its title and a hash prefix. Whole-pack uploads are
 * re-zipped entry by entry after path, duplicate and size checks. Filtered uploads accept only PNG
 * textures, OGG sounds and sounds.json, and get a generated pack.mcmeta. deletePacks removes
 * catalog packs only after every selected one proves to be a ZIP lying directly in that directory.
 */
package com.solvara.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvara.network.CrlNetworkPayloads;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.SharedConstants;
import net.minecraft.server.packs.PackType;

/** Validates, rebuilds and stores uploaded packs below CRL/texturepack in the server directory. */
final class ServerImagePackStore {
    /**
     * Used only to serialise the generated pack.mcmeta.
     */
    private static final Gson GSON = new Gson();

    /**
     * Counts files only, since directory entries are skipped before this cap is checked.
     */
    private static final int MAX_ARCHIVE_ENTRIES = 16_384;
    /**
     * Applies to every whole-pack entry and to OGG sounds in filtered uploads.
     */
    private static final int MAX_ENTRY_BYTES = 32 * 1024 * 1024;
    private static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;
    private static final int MAX_SOUNDS_JSON_BYTES = 1024 * 1024;
    /**
     * Total decompressed bytes allowed within one upload; each upload starts again from zero.
     */
    private static final long MAX_EXPANDED_BYTES = 256L * 1024L * 1024L;
    private static final int MAX_IMAGE_DIMENSION = 8192;
    /**
     * Together with the 8192 edge cap this bounds area, so a square texture can reach 4096x4096
     * but not 8192x8192.
     */
    private static final long MAX_IMAGE_PIXELS = 16L * 1024L * 1024L;
    /**
     * These extensions only decide which whole-pack files count toward the policy totals; other
     * files are still kept.
     */
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            ".png", ".jpg", ".jpeg", ".bmp", ".tga", ".gif", ".psd", ".hdr", ".pic", ".pnm", ".ppm", ".pgm");

    /**
     * Absolute and normalized, so deletePacks can compare a pack's parent path against it with
     * equals.
     */
    private final Path packDirectory;
    private final int packFormatMajor;
    private final int packFormatMinor;

    ServerImagePackStore(Path serverDirectory) throws IOException {
        // Takes the client-resource pack format of the running game for the generated metadata.
        this(serverDirectory,
                SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major(),
                SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).minor());
    }

    ServerImagePackStore(Path serverDirectory, int packFormatMajor, int packFormatMinor) throws IOException {
        this.packDirectory = serverDirectory.resolve("CRL/texturepack").toAbsolutePath().normalize();
        this.packFormatMajor = packFormatMajor;
        this.packFormatMinor = packFormatMinor;
        // Created eagerly so storePrepared can place its temporary files here.
        Files.createDirectories(this.packDirectory);
    }

    List<Path> store(List<CrlNetworkPayloads.ImagePackUpload> uploads, CrlNetworkPayloads.UploadPolicy policy)
            throws IOException {
        // All validation finishes before anything is written, so a rejected upload leaves the
        // directory untouched.
        return storePrepared(prepare(uploads, policy));
    }

    List<CrlNetworkPayloads.ImagePackUpload> prepare(
            List<CrlNetworkPayloads.ImagePackUpload> uploads,
            CrlNetworkPayloads.UploadPolicy policy) throws IOException {
        List<CrlNetworkPayloads.ImagePackUpload> prepared = new ArrayList<>();
        long resourceBytes = 0L;
        int resourceCount = 0;
        long preparedArchiveBytes = 0L;
        // Totals accumulate across uploads: with maxTextures 100, a first pack of 60 and a second
        // of 50 give 110, so the second throws and none are kept.
        for (CrlNetworkPayloads.ImagePackUpload upload : uploads) {
            if (upload.wholePack() && !policy.allowWholePacks()) {
                throw new IOException("Whole-pack uploads are disabled on this server.");
            }
            PreparedPack pack = upload.wholePack()
                    ? sanitizeWholePack(upload)
                    : sanitizeImageOnly(upload);
            resourceBytes += pack.textureBytes();
            resourceCount += pack.textureCount();
            if (resourceCount > policy.maxTextures()) {
                throw new IOException("The upload exceeds the server's resource-count limit of "
                        + policy.maxTextures() + ".");
            }
            if (resourceBytes > policy.maxBytes()) {
                throw new IOException("The upload exceeds the server's total resource-size limit.");
            }
            // Measures the rebuilt archives rather than the bytes that were sent.
            preparedArchiveBytes += pack.archive().length;
            if (preparedArchiveBytes > CrlNetworkPayloads.MAX_UPLOAD_BYTES) {
                throw new IOException("The rebuilt packs exceed the aggregate transfer limit.");
            }
            // The rebuilt archive replaces the uploaded bytes; title and whole-pack flag are kept.
            prepared.add(new CrlNetworkPayloads.ImagePackUpload(
                    upload.title(), upload.wholePack(), pack.archive()));
        }
        return List.copyOf(prepared);
    }

    /** Writes already prepared uploads; files written so far are removed again if a later write fails. */
    List<Path> storePrepared(List<CrlNetworkPayloads.ImagePackUpload> uploads) throws IOException {
        List<Path> stored = new ArrayList<>();
        try {
            for (CrlNetworkPayloads.ImagePackUpload upload : uploads) {
                String stem = safeStem(upload.title());
                // Files with the same title but different content get different names; identical
                // content maps to the same base, which uniquePath then numbers.
                String suffix = FileHashes.sha256(upload.archive()).substring(0, 10);
                Path target = uniquePath(stem + "-" + suffix);
                // Created in the target directory so the move stays within one file system.
                Path temporary = Files.createTempFile(packDirectory, ".crl-upload-", ".tmp");
                try {
                    Files.write(temporary, upload.archive());
                    // After a successful move the finally block finds no temporary file; after a
                    // failed write or move it removes the leftover.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(temporary);
                }
                // Recorded only after the move, so the rollback below deletes completed targets
                // only.
                stored.add(target);
            }
            return List.copyOf(stored);
        } catch (IOException failure) {
            for (Path path : stored) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException cleanupFailure) {
                    // Cleanup errors are attached to the original failure rather than replacing
                    // it.
                    failure.addSuppressed(cleanupFailure);
                }
            }
            throw failure;
        }
    }

    /** Deletion accepts only ZIP files lying directly in CRL/texturepack. */
    List<String> deletePacks(List<String> packIds, ServerPackCatalog catalog) throws IOException {
        List<ServerPackCatalog.OfferedPack> selected = new ArrayList<>();
        // Every id is checked before any file is deleted, so one bad id deletes nothing.
        for (String packId : packIds) {
            ServerPackCatalog.OfferedPack pack = catalog.findById(packId);
            if (pack == null) {
                throw new IOException("The selected server pack is no longer available: " + packId);
            }
            Path source = pack.source().toAbsolutePath().normalize();
            // The parent must equal the pack directory exactly, so files in subfolders or
            // elsewhere are refused.
            if (!packDirectory.equals(source.getParent())
                    || !Files.isRegularFile(source)
                    || !source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                throw new IOException("Only uploaded ZIP packs can be deleted from this screen: "
                        + pack.info().title());
            }
            selected.add(pack);
        }
        for (ServerPackCatalog.OfferedPack pack : selected) {
            // If one delete throws, the packs deleted before it stay deleted.
            Files.delete(pack.source());
        }
        // Returns the ids in request order.
        return selected.stream().map(pack -> pack.info().id()).toList();
    }

    private PreparedPack sanitizeImageOnly(CrlNetworkPayloads.ImagePackUpload upload) throws IOException {
        // Disallowed entries make this throw rather than being dropped.
        List<ResourceEntry> resources = readImageOnlyEntries(upload.archive());
        if (resources.isEmpty()) {
            throw new IOException("The uploaded pack does not contain supported textures or sounds.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Any uploaded pack.mcmeta was discarded while reading; this generated one replaces
            // it.
            writeEntry(zip, "pack.mcmeta", metadata(upload.title()));
            // Sorting by path plus fixed entry times gives the same bytes for the same input, so
            // the hash suffix is stable.
            for (ResourceEntry resource : resources.stream().sorted(Comparator.comparing(ResourceEntry::path)).toList()) {
                writeEntry(zip, resource.path(), resource.data());
            }
        }
        // Checked after the stream is closed, so the central directory is included.
        validateStoredSize(bytes.size());
        // The count covers every kept resource, sounds and sounds.json included, not just PNGs.
        return new PreparedPack(bytes.toByteArray(), resources.size(),
                resources.stream().mapToLong(entry -> entry.data().length).sum());
    }

    private PreparedPack sanitizeWholePack(CrlNetworkPayloads.ImagePackUpload upload) throws IOException {
        List<ResourceEntry> entries = new ArrayList<>();
        Set<String> names = new HashSet<>();
        long expandedBytes = 0L;
        long textureBytes = 0L;
        int textureCount = 0;
        boolean metadataFound = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.archive()))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                if (entries.size() >= MAX_ARCHIVE_ENTRIES) {
                    throw new IOException("The whole pack contains too many files.");
                }
                String name = normalizedEntry(entry.getName());
                // Names are compared after backslash conversion, so "a\b" and "a/b" collide.
                if (!names.add(name)) {
                    throw new IOException("Duplicate uploaded pack entry: " + name);
                }
                byte[] data = readBounded(zip, MAX_ENTRY_BYTES);
                expandedBytes += data.length;
                if (expandedBytes > MAX_EXPANDED_BYTES) {
                    throw new IOException("The whole pack expands beyond the server safety limit.");
                }
                // Only a pack.mcmeta at the archive root satisfies this.
                metadataFound |= "pack.mcmeta".equals(name);
                // Only affects the policy totals; non-image files are still copied.
                if (isTextureImage(name)) {
                    textureCount++;
                    textureBytes += data.length;
                }
                entries.add(new ResourceEntry(name, data));
            }
        }
        if (!metadataFound) {
            throw new IOException("The whole pack is missing pack.mcmeta.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (ResourceEntry entry : entries.stream().sorted(Comparator.comparing(ResourceEntry::path)).toList()) {
                writeEntry(zip, entry.path(), entry.data());
                // Checks the growing buffer after each entry so an oversized rebuild stops early.
                validateStoredSize(bytes.size());
            }
        }
        return new PreparedPack(bytes.toByteArray(), textureCount, textureBytes);
    }

    private static List<ResourceEntry> readImageOnlyEntries(byte[] archive) throws IOException {
        List<ResourceEntry> resources = new ArrayList<>();
        Set<String> names = new HashSet<>();
        long expandedBytes = 0L;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = normalizedEntry(entry.getName());
                if (!names.add(name)) {
                    throw new IOException("Duplicate uploaded pack entry: " + name);
                }
                if ("pack.mcmeta".equals(name)) {
                    // The client's metadata is read only to skip it, and an entry over 256 KiB
                    // still fails.
                    readBounded(zip, 256 * 1024);
                    continue;
                }
                if (!isTexturePng(name) && !isSoundOgg(name) && !isSoundsJson(name)) {
                    throw new IOException("Filtered pack uploads may contain only PNG textures, OGG sounds, and "
                            + "sounds.json: " + name);
                }
                // pack.mcmeta is not counted toward this 4096-resource cap.
                if (resources.size() >= 4096) {
                    throw new IOException("The filtered pack upload contains too many resources.");
                }
                // For example assets/minecraft/sounds.json gets 1 MiB, a PNG 16 MiB, an OGG 32
                // MiB.
                int limit = isTexturePng(name)
                        ? MAX_IMAGE_BYTES
                        : isSoundsJson(name) ? MAX_SOUNDS_JSON_BYTES : MAX_ENTRY_BYTES;
                byte[] data = readBounded(zip, limit);
                expandedBytes += data.length;
                if (expandedBytes > MAX_EXPANDED_BYTES) {
                    throw new IOException("The filtered pack expands beyond the server safety limit.");
                }
                // Content checks run on the fully read bytes, after the size limits.
                if (isTexturePng(name)) {
                    validatePng(data, name);
                } else if (isSoundOgg(name)) {
                    validateOgg(data, name);
                } else {
                    validateSoundsJson(data, name);
                }
                resources.add(new ResourceEntry(name, data));
            }
        }
        return List.copyOf(resources);
    }

    private Path uniquePath(String stem) {
        // Tries stem.zip first, then stem-2.zip, stem-3.zip and so on until a name is free.
        Path candidate = packDirectory.resolve(stem + ".zip");
        int suffix = 2;
        while (Files.exists(candidate)) {
            candidate = packDirectory.resolve(stem + "-" + suffix + ".zip");
            suffix++;
        }
        return candidate;
    }

    private static String safeStem(String title) {
        // Example: "My Pack!" lowercases to "my pack!", runs of other characters become
        // "my-pack-", and edge dashes are trimmed to "my-pack"; at most 64 characters are kept.
        String stem = title.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^-+|-+$", "");
        return stem.isBlank() ? "uploaded-pack" : stem.substring(0, Math.min(64, stem.length()));
    }

    private static String normalizedEntry(String name) throws IOException {
        // Backslashes are converted first so Windows-style paths face the same checks.
        String normalized = name.replace('\\', '/');
        if (normalized.isBlank() || normalized.startsWith("/") || normalized.contains("../")
                || normalized.equals("..") || normalized.contains(":")) {
            throw new IOException("Unsafe uploaded pack entry: " + name);
        }
        return normalized;
    }

    private static boolean isTexturePng(String name) {
        return isAssetResource(name) && name.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    private static boolean isSoundOgg(String name) {
        return isAssetResource(name)
                && name.toLowerCase(Locale.ROOT).endsWith(".ogg")
                && name.substring(name.indexOf('/', "assets/".length()) + 1).startsWith("sounds/");
    }

    private static boolean isSoundsJson(String name) {
        if (!isAssetResource(name)) {
            return false;
        }
        String remainder = name.substring("assets/".length());
        int slash = remainder.indexOf('/');
        // Matches only assets/<namespace>/sounds.json, not deeper copies.
        return slash > 0 && remainder.substring(slash + 1).equals("sounds.json");
    }

    private static boolean isTextureImage(String name) {
        if (!isAssetResource(name)) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive because the name is lowercased first.
        return IMAGE_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    private static boolean isAssetResource(String name) {
        if (!name.startsWith("assets/")) {
            return false;
        }
        String remainder = name.substring("assets/".length());
        int slash = remainder.indexOf('/');
        // Requires a non-empty namespace and something after it: "assets//a.png" and "assets/x/"
        // both fail.
        return slash > 0 && slash < remainder.length() - 1;
    }

    /**
     * Example with made-up numbers: format 34.0 gives min_format 34 and max_format [34,0]; format
     * 34.2 gives [34,2] for both.
     */
    private byte[] metadata(String title) {
        JsonArray exact = new JsonArray();
        exact.add(packFormatMajor);
        exact.add(packFormatMinor);
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", packFormatMajor);
        pack.addProperty("description", "Uploaded through Combined Resource Loader: " + title);
        if (packFormatMinor == 0) {
            pack.addProperty("min_format", packFormatMajor);
        } else {
            // Each property gets its own copy so the two JSON values share no array instance.
            pack.add("min_format", exact.deepCopy());
        }
        pack.add("max_format", exact.deepCopy());
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Compares the eight-byte PNG file signature defined by the PNG specification.
     */
    private static boolean isPng(byte[] data) {
        return data.length >= 8
                && (data[0] & 0xFF) == 137
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G'
                && data[4] == '\r'
                && data[5] == '\n'
                && data[6] == 26
                && data[7] == '\n';
    }

    /**
     * IHDR must be the first chunk: bytes 12 to 15 hold its type, then width and height as
     * big-endian ints at 16 and 20.
     */
    private static void validatePng(byte[] data, String name) throws IOException {
        if (!isPng(data)
                || data.length < 24
                || data[12] != 'I'
                || data[13] != 'H'
                || data[14] != 'D'
                || data[15] != 'R') {
            throw new IOException("Uploaded texture is not a valid PNG image: " + name);
        }
        int width = readBigEndianInt(data, 16);
        int height = readBigEndianInt(data, 20);
        // A width with the top bit set reads as negative and is caught by the <= 0 test; 5000x4000
        // is 20M pixels and fails the area cap.
        if (width <= 0 || height <= 0
                || width > MAX_IMAGE_DIMENSION
                || height > MAX_IMAGE_DIMENSION
                || (long) width * height > MAX_IMAGE_PIXELS) {
            throw new IOException("Uploaded texture dimensions exceed the server safety limit: " + name);
        }
    }

    private static void validateOgg(byte[] data, String name) throws IOException {
        // Checks the "OggS" capture pattern and the 27-byte minimum Ogg page header.
        if (data.length < 27 || data[0] != 'O' || data[1] != 'g' || data[2] != 'g' || data[3] != 'S') {
            throw new IOException("Uploaded sound is not a valid OGG stream: " + name);
        }
    }

    private static void validateSoundsJson(byte[] data, String name) throws IOException {
        try {
            // Parse errors from Gson are runtime exceptions and are wrapped below; the IOException
            // thrown here is not caught by that block.
            if (!JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).isJsonObject()) {
                throw new IOException("Uploaded sound mapping is not a JSON object: " + name);
            }
        } catch (RuntimeException exception) {
            throw new IOException("Uploaded sound mapping is invalid JSON: " + name, exception);
        }
    }

    private static int readBigEndianInt(byte[] data, int offset) {
        // Assembles four bytes most significant first, masking each to avoid sign extension.
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static byte[] readBounded(ZipInputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // ZipInputStream returns -1 at the end of the current entry, not the whole archive.
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            // Checked before writing, so the buffer never holds more than the maximum.
            if (output.size() + read > maximum) {
                throw new IOException("Uploaded pack entry exceeds its size limit.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void writeEntry(ZipOutputStream zip, String path, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        // A fixed timestamp keeps rebuilt archives byte-identical across runs.
        entry.setTime(0L);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static void validateStoredSize(int size) throws IOException {
        // Compares one rebuilt archive against the same transfer limit that prepare applies to the
        // combined total.
        if (size > CrlNetworkPayloads.MAX_UPLOAD_BYTES) {
            throw new IOException("The rebuilt pack exceeds the upload transfer limit.");
        }
    }

    private record ResourceEntry(String path, byte[] data) {
        private ResourceEntry {
            // Copies on the way in and out so no caller shares the entry's byte array.
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }
    }

    /**
     * Pairs the rebuilt archive with the texture count and bytes that prepare adds to its policy
     * totals.
     */
    private record PreparedPack(byte[] archive, int textureCount, long textureBytes) {
        private PreparedPack {
            archive = archive.clone();
        }

        @Override
        public byte[] archive() {
            return archive.clone();
        }
    }
}
