/*
 * Produces the archive a client uploads for a resource pack, and turns uploaded archives back into
 * a sorted list of images. rebuild picks between two paths. In whole-pack mode the pack's own
 * files are sent as they are. Otherwise a small zip is rebuilt holding a generated pack.mcmeta,
 * textures converted to PNG, Ogg sounds, and each namespace's sounds.json. Both paths check
 * per-file, entry-count and byte limits while reading, and throw IOException as soon as one is
 * passed. Every zip entry gets a zero timestamp and is written in sorted order, so the same input
 * yields the same entry layout. inspect reads uploaded archives in memory, converts each supported
 * image under assets/ to PNG, and returns them ordered by identifier.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;
import com.solvara.network.CrlNetworkPayloads;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

final class ClientImagePackArchive {
    private static final Gson GSON = new Gson();
    /**
     * Per-file ceilings are 16 MiB for one image, 32 MiB for one Ogg sound and 1 MiB for one
     * sounds.json. The image ceiling is also the per-file cap when a directory is zipped whole.
     */
    private static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;
    private static final int MAX_SOUND_BYTES = 32 * 1024 * 1024;
    private static final int MAX_SOUNDS_JSON_BYTES = 1024 * 1024;
    /**
     * These bounds apply to directories zipped whole and to archives read by inspect: at most
     * 16,384 files or entries, and 256 MiB of uncompressed data in total.
     */
    private static final int MAX_WHOLE_PACK_ENTRIES = 16_384;
    private static final long MAX_WHOLE_PACK_EXPANDED_BYTES = 256L * 1024L * 1024L;

    private ClientImagePackArchive() {
    }

    /**
     * In whole-pack mode the policy's texture-count and byte caps are not consulted. Only the
     * transfer limit and the whole-pack safety limits apply there.
     */
    static CrlNetworkPayloads.ImagePackUpload rebuild(Pack pack, CrlNetworkPayloads.UploadPolicy policy)
            throws java.io.IOException {
        if (policy.allowWholePacks()) {
            return wholePack(pack);
        }
        return imageOnly(pack, policy);
    }

    private static CrlNetworkPayloads.ImagePackUpload imageOnly(Pack pack, CrlNetworkPayloads.UploadPolicy policy)
            throws java.io.IOException {
        // The map is insertion-ordered and keyed by the identifier each resource will have in the
        // upload. The zip therefore lists images first, then each namespace's sounds followed by
        // its sounds.json. totalResourceBytes counts these uncompressed bytes.
        Map<Identifier, byte[]> resourcesToUpload = new LinkedHashMap<>();
        long totalResourceBytes = 0L;
        try (PackResources resources = pack.open()) {
            List<Identifier> identifiers = new ArrayList<>();
            PackImageScanner.scan(resources, identifiers::add);

            // Deduplicating and sorting by string form makes the upload order independent of the
            // order in which the scan reports identifiers.
            for (Identifier id : identifiers.stream().distinct().sorted(Comparator.comparing(Identifier::toString)).toList()) {
                IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
                if (supplier == null) {
                    continue;
                }
                // The upload key is the PNG form of the path. If two source identifiers convert to
                // the same key, only the first in sorted order is kept. A path that tryBuild
                // rejects is skipped.
                Identifier pngId = Identifier.tryBuild(id.getNamespace(), PackImageScanner.pngPath(id.getPath()));
                if (pngId == null || resourcesToUpload.containsKey(pngId)) {
                    continue;
                }
                try (InputStream input = supplier.get()) {
                    // Throws as soon as the source passes 16 MiB, before any conversion.
                    byte[] source = readBounded(input, MAX_IMAGE_BYTES);
                    // A file is kept byte for byte only when its name ends in .png and its first
                    // eight bytes are the PNG signature. Any other image, including a mislabelled
                    // .png, is decoded and re-encoded.
                    byte[] image = id.getPath().toLowerCase(java.util.Locale.ROOT).endsWith(".png") && isPng(source)
                            ? source : normalizeImage(source);
                    // Re-encoding can make the data larger than the source, so the per-image limit
                    // is checked again on the converted bytes.
                    if (image.length > MAX_IMAGE_BYTES) {
                        throw new java.io.IOException(id + " exceeds the per-image upload limit after conversion.");
                    }
                    totalResourceBytes += image.length;
                    // The check counts the entry about to be added: with maxTextures 3 and three
                    // entries stored, 3 + 1 > 3 throws on the fourth. The same count and byte
                    // total cover sounds and sounds.json, so maxTextures bounds every entry, not
                    // just images.
                    if (resourcesToUpload.size() + 1 > policy.maxTextures() || totalResourceBytes > policy.maxBytes()) {
                        throw new java.io.IOException(pack.getTitle().getString()
                                + " exceeds the server's configured upload limits.");
                    }
                    resourcesToUpload.put(pngId, image);
                }
            }

            // Namespaces are sorted so that sounds and sounds.json files are added in a stable
            // order.
            for (String namespace : resources.getNamespaces(PackType.CLIENT_RESOURCES).stream().sorted().toList()) {
                List<Identifier> sounds = new ArrayList<>();
                // Only files under sounds/ whose path ends in .ogg are collected; anything else
                // listed there is left out of the upload.
                resources.listResources(PackType.CLIENT_RESOURCES, namespace, "sounds", (id, supplier) -> {
                    if (id.getPath().endsWith(".ogg")) {
                        sounds.add(id);
                    }
                });
                for (Identifier id : sounds.stream().distinct().sorted(Comparator.comparing(Identifier::toString)).toList()) {
                    IoSupplier<InputStream> supplier = resources.getResource(PackType.CLIENT_RESOURCES, id);
                    if (supplier == null || resourcesToUpload.containsKey(id)) {
                        continue;
                    }
                    byte[] sound;
                    try (InputStream input = supplier.get()) {
                        sound = readBounded(input, MAX_SOUND_BYTES, "A sound exceeds the OGG upload size limit.");
                    }
                    // The result is discarded, so the call serves purely as a check. Any exception
                    // it raises propagates out of rebuild and aborts the whole upload.
                    OggVorbisInfo.read(sound);
                    totalResourceBytes += sound.length;
                    if (resourcesToUpload.size() + 1 > policy.maxTextures() || totalResourceBytes > policy.maxBytes()) {
                        throw new java.io.IOException(pack.getTitle().getString()
                                + " exceeds the server's configured upload limits.");
                    }
                    resourcesToUpload.put(id, sound);
                }
                // Each namespace contributes at most one sounds.json, and only if the pack
                // provides one.
                Identifier soundsJsonId = Identifier.tryBuild(namespace, "sounds.json");
                IoSupplier<InputStream> soundsJsonSupplier =
                        resources.getResource(PackType.CLIENT_RESOURCES, soundsJsonId);
                if (soundsJsonSupplier != null && !resourcesToUpload.containsKey(soundsJsonId)) {
                    byte[] soundsJson;
                    try (InputStream input = soundsJsonSupplier.get()) {
                        soundsJson = readBounded(
                                input,
                                MAX_SOUNDS_JSON_BYTES,
                                "sounds.json exceeds the upload size limit.");
                    }
                    // The text is parsed only to confirm it is JSON. Gson reports malformed input
                    // with an unchecked exception rather than IOException, and that exception is
                    // not caught here.
                    JsonParser.parseString(new String(soundsJson, StandardCharsets.UTF_8));
                    totalResourceBytes += soundsJson.length;
                    if (resourcesToUpload.size() + 1 > policy.maxTextures()
                            || totalResourceBytes > policy.maxBytes()) {
                        throw new java.io.IOException(pack.getTitle().getString()
                                + " exceeds the server's configured upload limits.");
                    }
                    resourcesToUpload.put(soundsJsonId, soundsJson);
                }
            }
        }
        // A pack with no usable texture, sound or sounds.json is rejected rather than uploaded
        // with only a pack.mcmeta.
        if (resourcesToUpload.isEmpty()) {
            throw new java.io.IOException(pack.getTitle().getString() + " does not contain supported textures or sounds.");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The generated pack.mcmeta is always the first entry. Its bytes are not counted
            // against the policy's byte cap.
            writeEntry(zip, "pack.mcmeta", metadata(pack.getTitle().getString()));
            for (Map.Entry<Identifier, byte[]> resource : resourcesToUpload.entrySet()) {
                writeEntry(
                        zip,
                        "assets/" + resource.getKey().getNamespace() + "/" + resource.getKey().getPath(),
                        resource.getValue());
                // The compressed size is checked after each entry, so building stops as soon as
                // the output passes the transfer limit instead of after the whole zip is written.
                validateTransferSize(bytes.size(), pack.getTitle().getString());
            }
        }
        // The false flag marks this as a rebuilt image-only archive rather than a whole pack.
        return new CrlNetworkPayloads.ImagePackUpload(pack.getTitle().getString(), false, bytes.toByteArray());
    }

    private static CrlNetworkPayloads.ImagePackUpload wholePack(Pack pack) throws java.io.IOException {
        // A null result is treated as meaning the pack has no local file or folder under the
        // resource-pack directory, so it cannot be sent whole.
        Path source = LocalPackDeletion.deletablePath(pack, Minecraft.getInstance().getResourcePackDirectory());
        if (source == null) {
            throw new java.io.IOException("Only local packs can be uploaded whole.");
        }
        byte[] archive;
        // A folder is zipped on the fly. A symbolic link to a folder is not walked; it falls to
        // the file branch, which reads it as a single archive.
        if (Files.isDirectory(source) && !Files.isSymbolicLink(source)) {
            archive = archiveDirectory(source, pack.getTitle().getString());
        } else {
            long size = Files.size(source);
            // An empty file or one over the transfer limit is refused before being read into
            // memory.
            if (size <= 0 || size > CrlNetworkPayloads.MAX_UPLOAD_BYTES) {
                throw new java.io.IOException(pack.getTitle().getString()
                        + " exceeds the whole-pack transfer limit.");
            }
            archive = Files.readAllBytes(source);
        }
        return new CrlNetworkPayloads.ImagePackUpload(pack.getTitle().getString(), true, archive);
    }

    private static byte[] archiveDirectory(Path root, String title) throws java.io.IOException {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(root)) {
            // Symbolic links are excluded, and files are sorted by their path relative to the root
            // so the entry order does not depend on how the filesystem lists them.
            files = paths.filter(file -> Files.isRegularFile(file) && !Files.isSymbolicLink(file))
                    .sorted(Comparator.comparing(file -> root.relativize(file).toString()))
                    .toList();
        }
        // The file count is checked before any file is read.
        if (files.size() > MAX_WHOLE_PACK_ENTRIES) {
            throw new java.io.IOException(title + " contains too many files for a whole-pack upload.");
        }
        long expandedBytes = 0L;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path path : files) {
                long size = Files.size(path);
                expandedBytes += size;
                // Each file may be at most 16 MiB, and the running total at most 256 MiB. For
                // example, sixteen files of 16 MiB each reach exactly 256 MiB and pass, but one
                // more byte anywhere throws.
                if (size > MAX_IMAGE_BYTES || expandedBytes > MAX_WHOLE_PACK_EXPANDED_BYTES) {
                    throw new java.io.IOException(title + " expands beyond the whole-pack safety limit.");
                }
                // Relative paths use forward slashes in entry names whatever the platform
                // separator is.
                String name = root.relativize(path).toString().replace('\\', '/');
                writeEntry(zip, name, Files.readAllBytes(path));
                validateTransferSize(bytes.size(), title);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Duplicates across packs are all kept, because names is reset for each pack. Within one
     * archive, a repeated entry name is skipped after its first occurrence.
     */
    static List<ImageResource> inspect(List<CrlNetworkPayloads.ImagePackUpload> packs) throws java.io.IOException {
        List<ImageResource> result = new ArrayList<>();
        for (CrlNetworkPayloads.ImagePackUpload pack : packs) {
            Set<String> names = new HashSet<>();
            int entryCount = 0;
            long expandedBytes = 0L;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack.archive()))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Every entry counts toward the limit, including folders and entries skipped
                    // below.
                    if (++entryCount > MAX_WHOLE_PACK_ENTRIES) {
                        throw new java.io.IOException(pack.title() + " contains too many archive entries.");
                    }
                    String name = entry.getName().replace('\\', '/');
                    if (entry.isDirectory() || !names.add(name) || !name.startsWith("assets/")
                            || !PackImageScanner.isSupported(name)) {
                        continue;
                    }
                    String remainder = name.substring("assets/".length());
                    int slash = remainder.indexOf('/');
                    // A slash at index 0 means an empty namespace, and no slash means no namespace
                    // segment, as in assets/x.png; both are skipped.
                    if (slash <= 0) {
                        continue;
                    }
                    Identifier id = Identifier.tryBuild(
                            remainder.substring(0, slash),
                            PackImageScanner.pngPath(remainder.substring(slash + 1)));
                    // The entry is read and converted before the null check on id. Its bytes still
                    // count toward the 256 MiB total, and an image that cannot be decoded still
                    // fails the call.
                    byte[] source = readBounded(zip, MAX_IMAGE_BYTES);
                    expandedBytes += source.length;
                    if (expandedBytes > MAX_WHOLE_PACK_EXPANDED_BYTES) {
                        throw new java.io.IOException(pack.title() + " expands beyond the whole-pack safety limit.");
                    }
                    // Unlike the rebuild path, this test looks only at the signature bytes and not
                    // at the entry name.
                    byte[] image = isPng(source) ? source : normalizeImage(source);
                    if (id != null) {
                        result.add(new ImageResource(pack.title(), id, image));
                    }
                }
            }
        }
        // The sort is stable, so resources with equal identifiers stay in pack order.
        return result.stream().sorted(Comparator.comparing(resource -> resource.id().toString())).toList();
    }

    /**
     * Decodes with the game's image reader, copies the pixels one by one into a 32-bit ARGB
     * buffer, and writes that buffer out with ImageIO as PNG. Runtime decoding failures are
     * rethrown as IOException.
     */
    private static byte[] normalizeImage(byte[] source) throws java.io.IOException {
        try (NativeImage image = NativeImage.read(source)) {
            BufferedImage outputImage = new BufferedImage(
                    image.getWidth(),
                    image.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    outputImage.setRGB(x, y, image.getPixel(x, y));
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!ImageIO.write(outputImage, "PNG", output)) {
                throw new java.io.IOException("No PNG encoder is available.");
            }
            return output.toByteArray();
        } catch (RuntimeException exception) {
            throw new java.io.IOException("The image format could not be decoded.", exception);
        }
    }

    private static byte[] metadata(String title) {
        JsonObject root = new JsonObject();
        // The pack description is the fixed upload notice followed by the pack title.
        root.add("pack", packSection(new JsonPrimitive("Uploaded through Combined Resource Loader: " + title)));
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The "pack" section of a pack.mcmeta for the current pack format, with this description.
     * When the minor format is 0, min_format is written as just the major number; otherwise both
     * bounds are the exact [major, minor] pair, so the pack matches only the current format.
     */
    static JsonObject packSection(JsonElement description) {
        PackFormat format = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
        JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", format.major());
        pack.add("description", description);
        JsonArray exactFormat = new JsonArray();
        exactFormat.add(format.major());
        exactFormat.add(format.minor());
        if (format.minor() == 0) {
            pack.addProperty("min_format", format.major());
        } else {
            // Separate copies are added, so min_format and max_format never share one JsonArray
            // instance; editing one later cannot change the other.
            pack.add("min_format", exactFormat.deepCopy());
        }
        pack.add("max_format", exactFormat.deepCopy());
        return pack;
    }

    private static byte[] readBounded(InputStream input, int maximum) throws java.io.IOException {
        // This overload supplies the texture-size message, so it is the one used for image data.
        return readBounded(input, maximum, "A texture exceeds the image upload size limit.");
    }

    private static byte[] readBounded(
            InputStream input,
            int maximum,
            String limitMessage) throws java.io.IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads until end of stream; a read that returns zero bytes is skipped rather than treated
        // as the end.
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            // The limit is checked before writing, so the buffer never grows past maximum, and a
            // stream of exactly maximum bytes is accepted. For example, with 100 bytes of room
            // left, an 8192-byte read throws.
            if (output.size() + read > maximum) {
                throw new java.io.IOException(limitMessage);
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static boolean isPng(byte[] data) {
        // Compares the data against the standard 8-byte PNG file signature. Data shorter than
        // eight bytes is never treated as PNG.
        return data.length >= 8
                && (data[0] & 0xFF) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G'
                && data[4] == '\r'
                && data[5] == '\n'
                && data[6] == 0x1A
                && data[7] == '\n';
    }

    private static void writeEntry(ZipOutputStream zip, String path, byte[] data) throws java.io.IOException {
        ZipEntry entry = new ZipEntry(path);
        // A fixed timestamp keeps the archive bytes independent of when the archive was built.
        entry.setTime(0L);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * The size passed in is the compressed output written so far, not the uncompressed resource
     * total.
     */
    private static void validateTransferSize(int size, String title) throws java.io.IOException {
        if (size > CrlNetworkPayloads.MAX_UPLOAD_BYTES) {
            throw new java.io.IOException(title + " exceeds the upload transfer limit.");
        }
    }

    /**
     * Image bytes are cloned on construction and on every image() call, so neither the caller's
     * array nor a returned array shares storage with the record.
     */
    record ImageResource(String packTitle, Identifier id, byte[] image) {
        ImageResource {
            image = image.clone();
        }

        public byte[] image() {
            return image.clone();
        }

        String namespace() {
            return id.getNamespace();
        }

        /**
         * Returns the folder directly under textures/. For example, textures/block/stone.png gives
         * block, while textures/x.png and any path outside textures/ give other.
         */
        String type() {
            String path = id.getPath();
            if (!path.startsWith("textures/")) {
                return "other";
            }
            String rest = path.substring("textures/".length());
            int slash = rest.indexOf('/');
            return slash < 0 ? "other" : rest.substring(0, slash);
        }
    }

}
