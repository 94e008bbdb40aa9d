package com.solvara.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user's sound library edits: folders, added tracks, display names, and silences.
 *
 * <p>Edits are modelled as an immutable {@link Snapshot}; every change produces a new one. The library is
 * persisted as JSON through {@link #load()} and {@link #save(Snapshot)}.
 */
public final class CrlSoundLibrary {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Collision suffixes run from -2 through this value, so at most 998 variants are tried before
     * a request is refused.
     */
    private static final int MAX_DEDUPE_ATTEMPTS = 999;

    public static final String SILENT_SUFFIX = " (silent)";
    /** The folder that uploaded sounds are filed under. */
    public static final String UPLOADS_FOLDER = "uploads";

    private CrlSoundLibrary() {
    }

    /**
     * One sound the library adds to the catalog.
     *
     * <p>{@code sourceResourceId} is the sound it was copied from, {@code storedSourceId} the stored upload
     * backing it; either may be null.
     */
    public record Entry(String resourceId, String sourceResourceId, String storedSourceId) {
    }

    /**
     * The full set of user-authored library edits. Immutable; produce a new one on change.
     *
     * @param folders user-created folders that exist even when empty, as sanitized folder ids.
     * @param added         sounds added to the library (copies, uploads, and new tracks), keyed by their
     *     resource id.
     * @param names         user-entered display names that override the default name. Applies to
     *     both catalog sounds and added ones.
     * @param silenced      resource ids of sounds the user silenced, added or vanilla.
     */
    public record Snapshot(
            List<String> folders,
            Map<String, Entry> added,
            Map<String, String> names,
            Set<String> silenced
    ) {
        /**
         * Defensive copies make every snapshot immutable; copyOf rejects null collections and null
         * elements, so callers must pass non-null ones.
         */
        public Snapshot {
            folders = List.copyOf(folders);
            added = Map.copyOf(added);
            names = Map.copyOf(names);
            silenced = Set.copyOf(silenced);
        }

        public static Snapshot empty() {
            return new Snapshot(List.of(), Map.of(), Map.of(), Set.of());
        }

        public boolean isEmpty() {
            return folders.isEmpty() && added.isEmpty() && names.isEmpty() && silenced.isEmpty();
        }

        public boolean isSilent(String resourceId) {
            return silenced.contains(resourceId);
        }

        /** The user's chosen display name for this resource, or {@code fallback} when none was set. */
        public String nameFor(String resourceId, String fallback) {
            return names.getOrDefault(resourceId, fallback);
        }
    }

    /** Adds a new empty folder. Invalid or duplicate names leave the snapshot unchanged. */
    public static Snapshot addFolder(Snapshot snapshot, String folder) {
        String cleaned = sanitizeFolder(folder);
        // Comparison uses the sanitized form, so "My Folder" and "my_folder" count as the same
        // folder.
        if (cleaned.isEmpty() || snapshot.folders().contains(cleaned)) {
            return snapshot;
        }
        List<String> folders = new ArrayList<>(snapshot.folders());
        folders.add(cleaned);
        return new Snapshot(folders, snapshot.added(), snapshot.names(), snapshot.silenced());
    }

    /**
     * Copies {@code sourceResourceId} to a uniquely named track in {@code folder}, optionally with a
     * user-facing display name. Returns {@code snapshot} unchanged when the folder or source id is unusable
     * or no unique target can be found.
     */
    public static Snapshot copyInto(Snapshot snapshot, String sourceResourceId, String displayName,
                                    String folder, Set<String> existingIds) {
        // Returns null for the "all" folder, an id without a namespace, an id with no file name,
        // or when all dedupe suffixes are taken.
        String resourceId = copyResourceId(sourceResourceId, folder, existingIds, snapshot);
        if (resourceId == null) {
            return snapshot;
        }
        Map<String, Entry> added = new LinkedHashMap<>(snapshot.added());
        added.put(resourceId, new Entry(resourceId, sourceResourceId, null));
        Map<String, String> names = new LinkedHashMap<>(snapshot.names());
        // A blank display name is not stored, so the track falls back to its derived default name.
        if (displayName != null && !displayName.isBlank()) {
            names.put(resourceId, displayName);
        }
        return new Snapshot(snapshot.folders(), added, names, snapshot.silenced());
    }

    /**
     * Adds an uploaded sound as a new track under {@code uploads/}, backed by {@code storedSourceId}. The
     * track id is built from the sanitized file name, and the file name without its extension becomes the
     * display name. Returns {@code snapshot} unchanged when the file name is unusable, {@code storedSourceId}
     * is blank, or no unique track id can be found.
     */
    public static Snapshot upload(Snapshot snapshot, String namespace, String filename, String storedSourceId,
                                  Set<String> existingIds) {
        // Sanitizing after stripping the extension means "Song.OGG" becomes "song", and ".ogg" is
        // appended back below.
        String title = sanitizeFileName(stripExtension(filename));
        if (title.isEmpty() || storedSourceId == null || storedSourceId.isBlank()) {
            return snapshot;
        }
        // A null or blank namespace falls back to "minecraft".
        String base = (namespace == null || namespace.isBlank() ? "minecraft" : namespace)
                + ":sounds/" + UPLOADS_FOLDER + "/" + title + ".ogg";
        String resourceId = dedupe(base, existingIds, snapshot);
        if (resourceId == null) {
            return snapshot;
        }
        Map<String, Entry> added = new LinkedHashMap<>(snapshot.added());
        added.put(resourceId, new Entry(resourceId, null, storedSourceId));
        Map<String, String> names = new LinkedHashMap<>(snapshot.names());
        // The display name keeps the user's original spelling and case, unlike the sanitized id.
        names.put(resourceId, stripExtension(filename).trim());
        return new Snapshot(snapshot.folders(), added, names, snapshot.silenced());
    }

    /** The file name without its last extension; null gives an empty string. A leading dot is kept. */
    private static String stripExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".hidden" intact instead of reducing it to an empty
        // string.
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    /**
     * Maps a copy request to a unique copied-track id, or {@code null} when the source id or folder is
     * unusable (including the {@code all} folder) or no unique id can be found.
     *
     * @param existingIds known sound ids to avoid; may be null.
     */
    public static String copyResourceId(String sourceResourceId, String folder, Set<String> existingIds,
                                        Snapshot snapshot) {
        String cleanFolder = sanitizeFolder(folder);
        // "all" is refused as a target folder, the same rule addTrack applies.
        if (sourceResourceId == null || cleanFolder.isEmpty() || "all".equals(cleanFolder)) {
            return null;
        }
        int colon = sourceResourceId.indexOf(':');
        // A colon at index 0 means an empty namespace, which is refused as well as a missing
        // colon.
        if (colon <= 0) {
            return null;
        }
        String namespace = sourceResourceId.substring(0, colon);
        String fileName = fileNameOf(sourceResourceId);
        if (fileName.isEmpty()) {
            return null;
        }
        // The source file name is reused unsanitized; only the folder is cleaned.
        String base = namespace + ":sounds/" + cleanFolder + "/" + fileName;
        return dedupe(base, existingIds, snapshot);
    }

    /**
     * Adds a new track as {@code folder/name.ogg}. The track id is
     * {@code namespace:sounds/folder/name.ogg}, with {@code minecraft} when no namespace is given. Returns
     * {@code snapshot} unchanged when the folder or name is unusable or no unique track id can be found.
     */
    public static Snapshot addTrack(Snapshot snapshot, String namespace, String folder, String name,
                                    Set<String> existingIds) {
        String cleanFolder = sanitizeFolder(folder);
        String cleanName = sanitizeFileName(name);
        // cleanName has any ".ogg" stripped, so "beat.ogg" and "beat" give the same id.
        if (cleanFolder.isEmpty() || "all".equals(cleanFolder) || cleanName.isEmpty()) {
            return snapshot;
        }
        String base = (namespace == null || namespace.isBlank() ? "minecraft" : namespace)
                + ":sounds/" + cleanFolder + "/" + cleanName + ".ogg";
        String resourceId = dedupe(base, existingIds, snapshot);
        if (resourceId == null) {
            return snapshot;
        }
        Map<String, Entry> added = new LinkedHashMap<>(snapshot.added());
        added.put(resourceId, new Entry(resourceId, null, null));
        Map<String, String> names = new LinkedHashMap<>(snapshot.names());
        // name is non-null here because sanitize returned non-empty text for it.
        names.put(resourceId, name.trim());
        // A new track has no audio source yet, so it starts silenced.
        Set<String> silenced = new LinkedHashSet<>(snapshot.silenced());
        silenced.add(resourceId);
        return new Snapshot(snapshot.folders(), added, names, silenced);
    }

    /** Sets the display name. Blank names leave the snapshot unchanged. */
    public static Snapshot rename(Snapshot snapshot, String resourceId, String name) {
        // Renaming does not check that the id exists, so vanilla catalog sounds can be renamed
        // too.
        if (resourceId == null || name == null || name.isBlank()) {
            return snapshot;
        }
        Map<String, String> names = new LinkedHashMap<>(snapshot.names());
        names.put(resourceId, name.trim());
        return new Snapshot(snapshot.folders(), snapshot.added(), names, snapshot.silenced());
    }

    /** Marks the sound silenced. A null or already silenced id leaves the snapshot unchanged. */
    public static Snapshot delete(Snapshot snapshot, String resourceId) {
        // Silencing an id that is already silenced returns the same instance, so callers can spot
        // a no-op by identity.
        if (resourceId == null || snapshot.silenced().contains(resourceId)) {
            return snapshot;
        }
        Set<String> silenced = new LinkedHashSet<>(snapshot.silenced());
        silenced.add(resourceId);
        return new Snapshot(snapshot.folders(), snapshot.added(), snapshot.names(), silenced);
    }

    /**
     * Applies user-entered names over the catalog and appends added sounds.
     *
     * <p>Silenced tracks stay listed. A null or empty snapshot returns {@code catalogSounds} as is.
     */
    public static List<SoundCatalog.SoundInfo> overlay(List<SoundCatalog.SoundInfo> catalogSounds,
                                                       Snapshot snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return catalogSounds;
        }
        // Capacity covers every catalog sound plus every added one, the largest size the result
        // can reach.
        List<SoundCatalog.SoundInfo> result = new ArrayList<>(catalogSounds.size() + snapshot.added().size());
        for (SoundCatalog.SoundInfo sound : catalogSounds) {
            String name = snapshot.nameFor(sound.resourceId(), sound.friendlyName());
            // The original SoundInfo is reused when the name is unchanged, so unedited entries
            // stay the same objects.
            result.add(name.equals(sound.friendlyName()) ? sound
                    : new SoundCatalog.SoundInfo(sound.resourceId(), name, sound.providerPackIds(),
                    sound.durationsByPack(), sound.eventIds(), sound.defaultPackId()));
        }
        for (Entry entry : snapshot.added().values()) {
            // Added sounds have no provider packs, durations or events, and a null default pack.
            result.add(new SoundCatalog.SoundInfo(
                    entry.resourceId(),
                    snapshot.nameFor(entry.resourceId(), ResourceNames.friendlyName(entry.resourceId())),
                    Set.of(), Map.of(), Set.of(), null));
        }
        return result;
    }

    /**
     * Folder ids for the editor, including catalog folders, added-sound folders, and user-created folders.
     * Order is first-seen, deduped.
     */
    public static List<String> folders(Snapshot snapshot, List<String> catalogFolders) {
        // Catalog folders come first, then folders of added sounds, then user-made ones; the set
        // drops repeats.
        LinkedHashSet<String> result = new LinkedHashSet<>(catalogFolders);
        for (Entry entry : snapshot.added().values()) {
            String folder = folderOf(entry.resourceId());
            if (!folder.isEmpty()) {
                result.add(folder);
            }
        }
        result.addAll(snapshot.folders());
        // The copy is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * The top-level folder id for a sound resource id, the {@code a} in {@code minecraft:sounds/a/x.ogg}.
     * Returns an empty string when the path has no folder.
     */
    public static String folderOf(String resourceId) {
        String path = pathOf(resourceId);
        int slash = path.indexOf('/');
        // Requiring slash > 0 means a path starting with "/" yields no folder.
        return slash > 0 ? path.substring(0, slash) : "";
    }

    private static String fileNameOf(String resourceId) {
        String path = pathOf(resourceId);
        int slash = path.lastIndexOf('/');
        // A path with no slash is returned whole as the file name.
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** The path of a sound resource id with its {@code sounds/} prefix stripped. */
    private static String pathOf(String resourceId) {
        if (resourceId == null) {
            return "";
        }
        int colon = resourceId.indexOf(':');
        String path = colon < 0 ? resourceId : resourceId.substring(colon + 1);
        // Only one leading "sounds/" is removed; ids without it keep their full path.
        return path.startsWith("sounds/") ? path.substring("sounds/".length()) : path;
    }

    /**
     * Returns {@code base} if unused, otherwise the first free {@code -2} through {@code -999} variant.
     * A null {@code existingIds} is treated as empty.
     */
    private static String dedupe(String base, Set<String> existingIds, Snapshot snapshot) {
        if (!taken(base, existingIds, snapshot)) {
            return base;
        }
        // The suffix goes before the last dot, e.g. "a:sounds/x/beat.ogg" becomes
        // "a:sounds/x/beat-2.ogg".
        int dot = base.lastIndexOf('.');
        String stem = dot < 0 ? base : base.substring(0, dot);
        String extension = dot < 0 ? "" : base.substring(dot);
        for (int attempt = 2; attempt <= MAX_DEDUPE_ATTEMPTS; attempt++) {
            String candidate = stem + "-" + attempt + extension;
            if (!taken(candidate, existingIds, snapshot)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean taken(String id, Set<String> existingIds, Snapshot snapshot) {
        // Ids already added in this snapshot count as taken, so repeated copies in one session
        // never collide.
        return (existingIds != null && existingIds.contains(id)) || snapshot.added().containsKey(id);
    }

    // Lowercase ASCII letters, digits, underscore, hyphen, and dot are kept; spaces become underscores.
    // Other characters are dropped.

    /** Normalizes a folder name into a safe id. */
    public static String sanitizeFolder(String raw) {
        return sanitize(raw);
    }

    /** Normalizes a file name to its pre-{@code .ogg} id, lowercase alphanumerics plus {@code _ - .}. */
    public static String sanitizeFileName(String raw) {
        String value = sanitize(raw);
        // Only a trailing ".ogg" is dropped, after lowercasing, so "A.OGG" becomes "a".
        return value.endsWith(".ogg") ? value.substring(0, value.length() - 4) : value;
    }

    // Keeps lowercase ASCII alphanumerics plus . _ -, converts spaces to underscores, collapses repeated
    // underscores, and trims leading/trailing . _ -. Other characters are removed.
    private static String sanitize(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder kept = new StringBuilder();
        // Locale.ROOT keeps lowercasing stable across user locales; characters outside ASCII are
        // then dropped.
        for (char c : raw.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.') {
                kept.append(c);
            } else if (c == ' ') {
                kept.append('_');
            }
        }
        // Example: "  My__Song!! " gives "my_song". Trimming edge punctuation can leave an empty
        // string, which callers treat as invalid.
        return kept.toString().replaceAll("_{2,}", "_").replaceAll("^[_.-]+|[_.-]+$", "");
    }

    // I/O: load and save the user-authored library. The pure Snapshot logic above
    // never touches it.

    /** Loads the persisted library, or {@link Snapshot#empty()} if absent. Never throws; a corrupt file is logged. */
    public static Snapshot load() {
        return load(CrlStorage.soundLibraryFile());
    }

    /**
     * Reads the JSON shape written by {@link #save(Path, Snapshot)}. Each {@code added} value is an object
     * carrying the entry's optional sources; non-object values give an entry without sources.
     */
    static Snapshot load(Path file) {
        // A missing file, or a directory at this path, is not an error and gives an empty library.
        if (!Files.isRegularFile(file)) {
            return Snapshot.empty();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // Any valid JSON that is not an object, such as an array, also gives an empty library.
            if (!parsed.isJsonObject()) {
                return Snapshot.empty();
            }
            JsonObject root = parsed.getAsJsonObject();
            List<String> folders = new ArrayList<>(readStrings(root.get("folders")));

            Map<String, Entry> added = new LinkedHashMap<>();
            JsonElement addedElement = root.get("added");
            if (addedElement != null && addedElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : addedElement.getAsJsonObject().entrySet()) {
                    // A non-object value still registers the track, just without sources.
                    JsonObject o = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null;
                    added.put(entry.getKey(),
                            new Entry(entry.getKey(), o == null ? null : readString(o, "sourceResourceId"),
                                    o == null ? null : readString(o, "storedSourceId")));
                }
            }

            Map<String, String> names = new LinkedHashMap<>();
            JsonElement namesElement = root.get("names");
            if (namesElement != null && namesElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : namesElement.getAsJsonObject().entrySet()) {
                    // Non-primitive name values are skipped; numbers and booleans are kept as
                    // their text.
                    if (entry.getValue().isJsonPrimitive()) {
                        names.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }

            // A LinkedHashSet drops duplicate silenced ids from the file.
            return new Snapshot(folders, added, names, new LinkedHashSet<>(readStrings(root.get("silenced"))));
        } catch (IOException | RuntimeException exception) {
            // Do not crash on startup when the library is corrupt. Treat an unreadable library as empty.
            CombinedResourceLoaderClient.LOGGER.warn("Could not read the sound library; starting empty", exception);
            return Snapshot.empty();
        }
    }

    /**
     * Atomically writes the library (temp + move) so a crash never truncates the file.
     *
     * @throws IOException when the file cannot be written
     */
    public static void save(Snapshot snapshot) throws IOException {
        save(CrlStorage.soundLibraryFile(), snapshot);
    }

    /** Writes the JSON shape. An {@code Entry} becomes an object carrying whichever sources it uses. */
    static void save(Path file, Snapshot snapshot) throws IOException {
        JsonObject root = new JsonObject();

        JsonArray folders = new JsonArray();
        snapshot.folders().forEach(folders::add);
        root.add("folders", folders);

        JsonObject added = new JsonObject();
        for (Entry entry : snapshot.added().values()) {
            JsonObject o = new JsonObject();
            // Null sources are left out rather than written as JSON null, and readString gives
            // null for absent keys.
            if (entry.sourceResourceId() != null) o.addProperty("sourceResourceId", entry.sourceResourceId());
            if (entry.storedSourceId() != null) o.addProperty("storedSourceId", entry.storedSourceId());
            added.add(entry.resourceId(), o);
        }
        root.add("added", added);

        JsonObject names = new JsonObject();
        snapshot.names().forEach(names::addProperty);
        root.add("names", names);
        JsonArray silenced = new JsonArray();
        snapshot.silenced().forEach(silenced::add);
        root.add("silenced", silenced);

        // getParent must be non-null, so the path has to sit inside a directory.
        Files.createDirectories(file.getParent());
        // The temp file is written next to the target so the move stays on the same file system
        // and can be atomic.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temp)) {
            GSON.toJson(root, writer);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            // Where atomic moves are unsupported the replace still happens, but without the
            // no-truncation guarantee.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Reads a JSON string array back into a list, skipping blank values. */
    private static List<String> readStrings(JsonElement element) {
        List<String> result = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                // Blank strings are dropped, so an empty folder or silenced id never survives a
                // reload.
                if (value.isJsonPrimitive() && !value.getAsString().isBlank()) {
                    result.add(value.getAsString());
                }
            }
        }
        return result;
    }

    /** Reads an optional string-valued property from a JSON object. */
    private static String readString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

}
