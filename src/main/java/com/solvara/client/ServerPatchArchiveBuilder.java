/*
 * Packages the user's explicit texture and sound overrides into a zip with a JSON manifest, to be
 * sent as a server patch. build resolves automatic texture choices through PackCatalog and opens
 * each source pack at most once via the shared openedPacks map. It copies each PNG, plus its
 * .mcmeta when a pack provides one, and each OGG under assets/namespace/path, then closes every
 * opened pack in finally. Entries are sorted by name and timestamped 0, so identical inputs give
 * the same archive. The bytes are size-checked against CrlNetworkPayloads.MAX_PATCH_BYTES and
 * re-parsed before being returned.
 */
package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.server.PatchArchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public final class ServerPatchArchiveBuilder {
    /**
     * HTML escaping is off, so characters such as = or & in identifiers are written literally in
     * the manifest.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ServerPatchArchiveBuilder() {
    }

    public static byte[] build(Map<String, String> explicitOverrides) throws IOException {
        // Texture-only overload with no sound overrides.
        return build(explicitOverrides, Map.of());
    }

    public static byte[] build(Map<String, String> explicitTextureOverrides,
                               Map<String, SoundOverride> explicitSoundOverrides) throws IOException {
        // Fails before any pack is opened when there is nothing to publish.
        if (explicitTextureOverrides.isEmpty() && explicitSoundOverrides.isEmpty()) {
            throw new IOException("There are no explicit CRL resource edits to publish.");
        }

        // Snapshot of the available packs, indexed by id; if two packs share an id, the later one
        // wins in the map.
        List<Pack> availablePacks = List.copyOf(Minecraft.getInstance().getResourcePackRepository().getAvailablePacks());
        Map<String, Pack> packsById = new LinkedHashMap<>();
        availablePacks.forEach(pack -> packsById.put(pack.getId(), pack));

        // Automatic choices become concrete pack ids, and automatic entries with no resolved pack
        // are dropped here.
        Map<String, String> resolvedOverrides = resolveAutomaticOverrides(explicitTextureOverrides, availablePacks);
        Map<String, PackResources> openedPacks = new LinkedHashMap<>();
        List<ArchiveEntry> entries = new ArrayList<>();
        JsonArray textureList = new JsonArray();
        JsonArray soundList = new JsonArray();

        try {
            // Sorted by key so processing and log order are stable; archive order is set later by
            // the sort on entry name.
            for (Map.Entry<String, String> override : resolvedOverrides.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                Identifier textureId = Identifier.tryParse(override.getKey());
                // Unparseable ids and non-PNG paths are skipped silently, without a warning.
                if (textureId == null || !textureId.getPath().endsWith(".png")) continue;

                IoSupplier<InputStream> texture = resource(
                        override.getValue(),
                        textureId,
                        packsById,
                        openedPacks
                );
                // A missing pack or resource is logged and skipped rather than failing the build;
                // the build fails later only if nothing survives.
                if (texture == null) {
                    CombinedResourceLoaderClient.LOGGER.warn(
                            "Skipping server resource refresh entry {} because source {} is unavailable",
                            textureId,
                            override.getValue()
                    );
                    continue;
                }

                entries.add(new ArchiveEntry(entryName(textureId), read(texture)));
                textureList.add(textureId.toString());

                // Custom textures carry no .mcmeta metadata, so only pack sources are checked for it.
                if (!CustomTextureStore.isCustomSource(override.getValue())) {
                    // For example, minecraft:textures/block/stone.png looks for
                    // minecraft:textures/block/stone.png.mcmeta in the same source pack.
                    Identifier metadataId = textureId.withSuffix(".mcmeta");
                    IoSupplier<InputStream> metadata = resource(
                            override.getValue(),
                            metadataId,
                            packsById,
                            openedPacks
                    );
                    if (metadata != null) {
                        entries.add(new ArchiveEntry(entryName(metadataId), read(metadata)));
                    }
                }
            }

            for (Map.Entry<String, SoundOverride> override : explicitSoundOverrides.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                Identifier targetId = Identifier.tryParse(override.getKey());
                Identifier sourceId = Identifier.tryParse(override.getValue().resourceId());
                // Both ids must end in .ogg. The bytes come from the source id but are stored
                // under the target id's path, so a sound can be published under a different name.
                if (targetId == null || sourceId == null
                        || !targetId.getPath().endsWith(".ogg")
                        || !sourceId.getPath().endsWith(".ogg")) continue;
                IoSupplier<InputStream> sound = soundResource(
                        override.getValue().packId(),
                        sourceId,
                        packsById,
                        openedPacks
                );
                if (sound == null) {
                    CombinedResourceLoaderClient.LOGGER.warn(
                            "Skipping server sound refresh entry {} because source {} is unavailable",
                            targetId,
                            override.getValue().packId()
                    );
                    continue;
                }
                entries.add(new ArchiveEntry(entryName(targetId), read(sound)));
                soundList.add(targetId.toString());
            }
        } finally {
            // Runs even when a read throws; each pack appears once here because the lookups reuse
            // openedPacks.
            for (PackResources resources : openedPacks.values()) {
                resources.close();
            }
        }
        // At least one texture or sound must have made it into the archive.
        if (textureList.isEmpty() && soundList.isEmpty()) {
            throw new IOException("None of the explicit CRL edits has an available PNG or OGG source.");
        }

        // The manifest lists the target ids separately from their file entries.
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schemaVersion", 1);
        manifest.add("textures", textureList);
        manifest.add("sounds", soundList);
        entries.add(new ArchiveEntry(
                PatchArchive.MANIFEST_ENTRY,
                GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8)
        ));
        // The manifest is sorted along with the other entries, not placed first.
        entries.sort(Comparator.comparing(ArchiveEntry::name));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (ArchiveEntry entry : entries) {
                ZipEntry zipEntry = new ZipEntry(entry.name());
                zipEntry.setTime(0L); // deterministic archive content for identical patch inputs
                zip.putNextEntry(zipEntry);
                zip.write(entry.data());
                zip.closeEntry();
            }
        }
        byte[] result = bytes.toByteArray();
        // The limit applies to the compressed archive size.
        if (result.length > CrlNetworkPayloads.MAX_PATCH_BYTES) {
            throw new IOException("The resource refresh exceeds the 32 MiB transfer limit.");
        }
        // The parsed result is discarded; the call only lets anything PatchArchive.read throws
        // surface before the bytes are returned.
        PatchArchive.read(result);
        return result;
    }

    static IoSupplier<InputStream> soundResource(String sourcePackId, Identifier resourceId,
                                                        Map<String, Pack> packsById,
                                                        Map<String, PackResources> openedPacks) throws IOException {
        // Custom sound sources bypass pack lookup entirely and are served from CustomSoundStore.
        if (CustomSoundStore.isCustomSource(sourcePackId)) return CustomSoundStore.supplierFor(sourcePackId);
        // Opens the pack lazily and caches it for the caller to close. It returns null for an
        // unknown pack id, and getResource can return null when the pack lacks the file.
        PackResources resources = openedPacks.get(sourcePackId);
        if (resources == null) {
            Pack pack = packsById.get(sourcePackId);
            if (pack == null) return null;
            resources = pack.open();
            openedPacks.put(sourcePackId, resources);
        }
        return resources.getResource(PackType.CLIENT_RESOURCES, resourceId);
    }

    static Map<String, String> resolveAutomaticOverrides(Map<String, String> overrides, List<Pack> availablePacks) {
        Map<String, String> resolved = new LinkedHashMap<>();
        Map<String, String> automatic = new LinkedHashMap<>();
        // The catalog scan runs only when at least one value is automatic. For example, {a:x.png:
        // automatic, a:y.png: packB}, with the scan mapping a:x.png to packA, resolves to
        // {a:x.png: packA, a:y.png: packB}; with no automatic pack for a:x.png, that key is
        // omitted.
        if (overrides.values().stream().anyMatch(AutomaticSelection::isAutomaticOverride)) {
            for (PackCatalog.TextureInfo texture : PackCatalog.scan(availablePacks).textures()) {
                if (texture.automaticPackId() != null) {
                    automatic.put(texture.resourceId(), texture.automaticPackId());
                }
            }
        }
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            String source = AutomaticSelection.isAutomaticOverride(entry.getValue())
                    ? automatic.get(entry.getKey())
                    : entry.getValue();
            if (source != null) resolved.put(entry.getKey(), source);
        }
        return resolved;
    }

    static IoSupplier<InputStream> resource(String sourceId, Identifier resourceId,
                                                    Map<String, Pack> packsById,
                                                    Map<String, PackResources> openedPacks) throws IOException {
        if (CustomTextureStore.isCustomSource(sourceId)) {
            // A custom texture has no metadata, so .png.mcmeta requests return null; any other id
            // maps to the single custom image for that source.
            return resourceId.getPath().endsWith(".png.mcmeta") ? null : CustomTextureStore.supplierFor(sourceId);
        }
        PackResources resources = openedPacks.get(sourceId);
        if (resources == null) {
            Pack pack = packsById.get(sourceId);
            if (pack == null) return null;
            resources = pack.open();
            openedPacks.put(sourceId, resources);
        }
        return resources.getResource(PackType.CLIENT_RESOURCES, resourceId);
    }

    static byte[] read(IoSupplier<InputStream> supplier) throws IOException {
        // The stream is closed after its full contents are read into memory.
        try (InputStream input = supplier.get()) {
            return input.readAllBytes();
        }
    }

    static String entryName(Identifier id) {
        // For example, minecraft:sounds/x.ogg becomes assets/minecraft/sounds/x.ogg.
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }

    private record ArchiveEntry(String name, byte[] data) {
    }
}
