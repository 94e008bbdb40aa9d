/*
 * Keeps a persisted list of resource packs registered by URL as JSON under the server's CRL
 * directory, plus optional locally cached archives of them. register downloads the URL to a
 * throwaway probe file, validates it and records its size and SHA-256; setUseUrl can fill the
 * cache when switching an entry away from URL delivery; delete drops entries and their archives;
 * offeredPacks turns entries into ServerPackInfo values after checking each cached archive. Every
 * public method is synchronized, and the mutating ones swap in a new unmodifiable map only after
 * save succeeds, so a failed write leaves the in-memory entries unchanged.
 */
package com.solvara.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.solvara.CombinedResourceLoader;
import com.solvara.network.CrlNetworkPayloads;
import com.solvara.network.ServerPackInfo;
import com.solvara.resource.HttpResourcePackDownloader;
import com.solvara.resource.ResourcePackUrl;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ServerUrlPackStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int SCHEMA_VERSION = 1;
    private final Path settingsPath;
    private final Path archiveDirectory;
    /**
     * Never changed in place: each mutation copies it into a LinkedHashMap, saves that, then
     * replaces this reference, so entries keep their insertion order in memory and in the JSON.
     */
    private Map<String, Entry> entries;

    ServerUrlPackStore(Path serverDirectory) throws IOException {
        var root = serverDirectory.resolve("CRL");
        this.settingsPath = root.resolve("url-packs.json");
        this.archiveDirectory = root.resolve("cache/url-packs").toAbsolutePath().normalize();
        // Created up front because register places its temporary probe file in this directory.
        Files.createDirectories(this.archiveDirectory);
        // load yields an empty map when the file is missing, unparsable or of another schema
        // version.
        this.entries = load(this.settingsPath);
    }

    synchronized Entry register(String value) throws IOException {
        var uri = ResourcePackUrl.parse(value);
        var normalizedUrl = uri.toASCIIString();
        // Ids are derived from the normalized URL so the same URL always maps to the same entry.
        var id = "url-" + FileHashes.sha256(normalizedUrl).substring(0, 24);
        // The limit only blocks new ids, so re-registering a URL that is already listed still
        // refreshes its entry when the list is full.
        if (!this.entries.containsKey(id) && this.entries.size() >= CrlNetworkPayloads.MAX_PACK_COUNT) {
            throw new IOException("The server URL-pack list is full.");
        }

        // The probe is deleted in the finally block, so register never leaves a cached archive
        // behind; only the recorded size and hash survive.
        var probe = Files.createTempFile(this.archiveDirectory, ".crl-url-probe-", ".zip");
        try {
            // No size or hash is known for this URL yet, so -1 and null are passed where setUseUrl
            // passes the stored values.
            var download = this.download(uri, probe, -1, null);
            ServerPackCatalog.validateResourcePack(probe);
            var previous = this.entries.get(id);
            var localArchive = this.archivePath(id);
            // Changed content makes the cached archive stale, so it is removed rather than left to
            // fail validLocal.
            if (previous != null && !previous.sha256().equals(download.sha256())) {
                Files.deleteIfExists(localArchive);
            }
            // The earlier choice is kept only while a valid local copy exists; for example, a
            // previous entry with useUrl false whose hash changed just lost its archive above, so
            // validLocal fails and useUrl becomes true.
            var useUrl = previous == null || !this.validLocal(previous) || previous.useUrl();
            var title = ResourcePackUrl.displayName(uri);
            if (title.isBlank()) title = "URL Resource Pack";
            // Titles are cut to the protocol limit, so a longer display name is shortened rather
            // than rejected.
            if (title.length() > CrlNetworkPayloads.MAX_TITLE_LENGTH) title = title.substring(0, CrlNetworkPayloads.MAX_TITLE_LENGTH);
            var entry = new Entry(id, title, normalizedUrl, download.size(), download.sha256(), useUrl);
            var updated = new LinkedHashMap<>(this.entries);
            updated.put(id, entry);
            this.save(updated);
            this.entries = immutableCopy(updated);
            return entry;
        } finally {
            Files.deleteIfExists(probe);
        }
    }

    synchronized Entry setUseUrl(String id, boolean useUrl) throws IOException {
        var current = this.entries.get(id);
        if (current == null) {
            throw new IOException("That URL resource pack is no longer available.");
        }
        // Only a switch away from the URL needs a cached archive; if none matches the recorded
        // size and hash, it is downloaded with those as expectations and deleted again if it is
        // not a valid resource pack.
        if (!useUrl && !this.validLocal(current)) {
            var localArchive = this.archivePath(id);
            this.download(ResourcePackUrl.parse(current.url()), localArchive, current.size(), current.sha256());
            try {
                ServerPackCatalog.validateResourcePack(localArchive);
            } catch (IOException exception) {
                Files.deleteIfExists(localArchive);
                throw exception;
            }
        }
        var updatedEntry = new Entry(current.id(), current.title(), current.url(), current.size(), current.sha256(), useUrl);
        var updated = new LinkedHashMap<>(this.entries);
        updated.put(id, updatedEntry);
        this.save(updated);
        this.entries = immutableCopy(updated);
        return updatedEntry;
    }

    synchronized List<String> delete(List<String> ids) throws IOException {
        var updated = new LinkedHashMap<>(this.entries);
        var deleted = new ArrayList<String>();
        // Unknown ids are skipped, and a repeated id counts once because its second remove returns
        // null.
        for (String id : ids) {
            if (updated.remove(id) != null) {
                Files.deleteIfExists(this.archivePath(id));
                deleted.add(id);
            }
        }
        // Nothing is written when no id matched; the returned list holds only ids actually
        // removed, in request order.
        if (!deleted.isEmpty()) {
            this.save(updated);
            this.entries = immutableCopy(updated);
        }
        return List.copyOf(deleted);
    }

    synchronized boolean contains(String id) {
        return this.entries.containsKey(id);
    }

    synchronized boolean containsUrl(String value) {
        var uri = ResourcePackUrl.parse(value);
        // Uses the same id derivation as register, so URLs that normalize to the same ASCII form
        // are treated as already registered.
        return this.entries.containsKey("url-" + FileHashes.sha256(uri.toASCIIString()).substring(0, 24));
    }

    synchronized List<ServerPackCatalog.OfferedPack> offeredPacks() {
        var offered = new ArrayList<ServerPackCatalog.OfferedPack>();
        for (Entry entry : this.entries.values()) {
            try {
                var localAvailable = this.validLocal(entry);
                // An entry set to local delivery is still reported as useUrl when its cached
                // archive is missing or no longer matches.
                var useUrl = entry.useUrl() || !localAvailable;
                var archive = localAvailable ? this.archivePath(entry.id()) : null;
                var info = new ServerPackInfo(
                        entry.id(),
                        entry.title(),
                        entry.size(),
                        entry.sha256(),
                        false,
                        entry.url(),
                        useUrl,
                        localAvailable
                );
                offered.add(new ServerPackCatalog.OfferedPack(info, archive, archive));
            } catch (RuntimeException exception) {
                CombinedResourceLoader.LOGGER.warn("Ignoring invalid CRL URL pack {}", entry.id(), exception);
            }
        }
        return List.copyOf(offered);
    }

    private HttpResourcePackDownloader.DownloadResult download(
            URI uri,
            Path target,
            long expectedSize,
            String expectedHash
    ) throws IOException {
        try {
            return HttpResourcePackDownloader.download(
                    uri,
                    target,
                    CrlNetworkPayloads.MAX_PACK_BYTES,
                    expectedSize,
                    expectedHash,
                    null
            );
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before wrapping, so code further up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Resource-pack download was interrupted.", exception);
        }
    }

    /**
     * Hashes the whole archive on every call, so offeredPacks reads each cached file in full; any
     * I/O error counts as not available.
     */
    private boolean validLocal(Entry entry) {
        var archive = this.archivePath(entry.id());
        try {
            return Files.isRegularFile(archive)
                    && Files.size(archive) == entry.size()
                    && FileHashes.sha256(archive).equals(entry.sha256());
        } catch (IOException exception) {
            return false;
        }
    }

    private Path archivePath(String id) {
        return this.archiveDirectory.resolve(id + ".zip").toAbsolutePath().normalize();
    }

    private void save(Map<String, Entry> values) throws IOException {
        Files.createDirectories(this.settingsPath.getParent());
        // The JSON goes to a sibling .tmp file first and replaces the settings file only once
        // fully written, so this writer never leaves a half-written file.
        var temporary = this.settingsPath.resolveSibling(this.settingsPath.getFileName() + ".tmp");
        try (var writer = Files.newBufferedWriter(temporary)) {
            GSON.toJson(new Data(SCHEMA_VERSION, List.copyOf(values.values())), writer);
        }
        Files.move(temporary, this.settingsPath, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Map<String, Entry> load(Path path) throws IOException {
        if (!Files.isRegularFile(path)) return Map.of();
        try (var reader = Files.newBufferedReader(path)) {
            Data data;
            try {
                data = GSON.fromJson(reader, Data.class);
            } catch (JsonSyntaxException exception) {
                return Map.of();
            }
            // A wrong schema version or missing pack list discards the whole file, and the next
            // save overwrites it.
            if (data == null || data.schemaVersion() != SCHEMA_VERSION || data.packs() == null) return Map.of();
            var loaded = new LinkedHashMap<String, Entry>();
            for (Entry entry : data.packs()) {
                // Entries with null fields are skipped, as are those whose URL or hash is rejected
                // with an IllegalArgumentException or whose id, title or size is out of range.
                if (entry == null || entry.id() == null || entry.title() == null || entry.url() == null || entry.sha256() == null) continue;
                try {
                    ResourcePackUrl.parse(entry.url());
                    CrlNetworkPayloads.validateHash(entry.sha256());
                    if (entry.id().isBlank()
                            || entry.id().length() > CrlNetworkPayloads.MAX_ID_LENGTH
                            || entry.title().length() > CrlNetworkPayloads.MAX_TITLE_LENGTH
                            || entry.size() < 0
                            || entry.size() > CrlNetworkPayloads.MAX_PACK_BYTES) continue;
                    loaded.put(entry.id(), entry);
                } catch (IllegalArgumentException ignored) {}
            }
            return immutableCopy(loaded);
        }
    }

    private static Map<String, Entry> immutableCopy(Map<String, Entry> values) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * size and sha256 describe the downloaded archive and are what validLocal checks a cached copy
     * against.
     */
    record Entry(String id, String title, String url, long size, String sha256, boolean useUrl) {}

    private record Data(int schemaVersion, List<Entry> packs) {}
}
