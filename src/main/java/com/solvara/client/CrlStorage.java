package com.solvara.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Central owner of CRL's data location. CRL data can live in either the game root
 * ({@code <gameDir>/CRL/}) or the config directory ({@code <configDir>/CRL/}); this
 * class is the single source of truth for resolving both and migrating data between them.
 */
public final class CrlStorage {
    private static final String FOLDER_NAME = "CRL";
    private static final String POINTER_FILE = "crl-storage-location.txt";

    public enum Location {
        ROOT,
        CONFIG;

        static Location fromToken(String token) {
            // Any token other than "config", ignoring case and surrounding whitespace, falls back
            // to ROOT, so a missing, blank or garbled pointer file selects the game root.
            return CONFIG.name().equalsIgnoreCase(token == null ? "" : token.trim())
                    ? CONFIG : ROOT;
        }

        String token() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Guards migrateTo so only one migration moves files at a time; a second caller gets an
     * IOException instead of waiting.
     */
    private static final AtomicBoolean MIGRATING = new AtomicBoolean(false);
    /**
     * Volatile so readers outside the synchronized init see the location written by init or
     * migrateTo.
     */
    private static volatile Location current = Location.ROOT;
    private static volatile boolean initialized = false;

    private CrlStorage() {
    }

    private static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    private static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * The pointer lives in the config directory whichever location is active, so it can always be
     * found before the base is known.
     */
    private static Path pointerFile() {
        return configDir().resolve(POINTER_FILE);
    }

    private static Path baseFor(Location location) {
        return (location == Location.CONFIG ? configDir() : gameDir()).resolve(FOLDER_NAME);
    }

    public static Location location() {
        ensureInitialized();
        return current;
    }

    /** True while a migration is moving files. */
    public static boolean isMigrating() {
        return MIGRATING.get();
    }

    public static Path base() {
        ensureInitialized();
        return baseFor(current);
    }

    public static Path customTextures() {
        return base().resolve("custom_textures");
    }

    public static Path managerTextures() {
        return base().resolve("textures");
    }

    public static Path sounds() {
        return base().resolve("sounds");
    }

    public static Path models() {
        return base().resolve("models");
    }

    public static Path libraryFile() {
        return base().resolve("custom_texture_library.json");
    }

    public static Path urlPacksFile() {
        return base().resolve("url_packs.json");
    }

    public static Path presetsFile() {
        return base().resolve("pack_presets.json");
    }

    public static Path overridesFile() {
        return base().resolve("combinedresourceloader.json");
    }

    public static Path soundLibraryFile() {
        return base().resolve("sound_library.json");
    }

    public static Path serverPresetsFile() {
        return base().resolve("server-pack-presets.json");
    }

    public static Path serverCatalogsFile() {
        return base().resolve("server-pack-catalogs.json");
    }

    public static Path serverPackCache() {
        return base().resolve("server-packs");
    }

    /**
     * Writes the text to a temporary sibling and moves it over the file, so a reader never sees a
     * half-written file.
     */
    static void writeAtomically(Path path, String text) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            replace(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** Moves the file over the target, atomically where the file system can. */
    static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes every file in the folder whose name ends in the extension and is not kept; a folder
     * that does not exist holds nothing to delete. Temporary files end in .tmp, so they are never
     * touched.
     */
    static void deleteUnlisted(Path folder, String extension, Set<String> keptFileNames) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.list(folder)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                String fileName = path.getFileName().toString();
                // The extension test ignores case but the kept lookup does not, so "X.OGG" is
                // only kept if a kept name matches that exact case.
                if (fileName.toLowerCase(Locale.ROOT).endsWith(extension) && !keptFileNames.contains(fileName)) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /** Legacy {@code {old, new}} pairs consolidated into the active base once on startup. */
    private static List<Path[]> legacySources(Path base) {
        Path config = configDir().resolve("combinedresourceloader");
        List<Path[]> pairs = new ArrayList<>();
        pairs.add(new Path[]{gameDir().resolve("CRL-Textures"), base.resolve("textures")});
        pairs.add(new Path[]{gameDir().resolve("CRL-Sounds"), base.resolve("sounds")});
        pairs.add(new Path[]{gameDir().resolve("server-resource-packs").resolve("crl"),
                base.resolve("server-packs")});
        pairs.add(new Path[]{config.resolve("custom_textures"), base.resolve("custom_textures")});
        pairs.add(new Path[]{config.resolve("custom_texture_library.json"),
                base.resolve("custom_texture_library.json")});
        pairs.add(new Path[]{config.resolve("url_packs.json"), base.resolve("url_packs.json")});
        pairs.add(new Path[]{config.resolve("server-pack-presets.json"),
                base.resolve("server-pack-presets.json")});
        pairs.add(new Path[]{config.resolve("server-pack-catalogs.json"),
                base.resolve("server-pack-catalogs.json")});
        pairs.add(new Path[]{configDir().resolve("combinedresourceloader.json"),
                base.resolve("combinedresourceloader.json")});
        return pairs;
    }

    /**
     * Reads the saved location and consolidates any legacy data into the active base
     * on first use. Idempotent.
     */
    public static synchronized void init() {
        // Early exit makes init idempotent; ensureInitialized checks the flag without the lock and
        // then falls through to here.
        if (initialized) {
            return;
        }
        try {
            current = readPointer();
        } catch (IOException exception) {
            CombinedResourceLoaderClient.LOGGER.warn(
                    "Could not read CRL storage location; defaulting to game root", exception);
            current = Location.ROOT;
        }

        Path active = baseFor(current);
        try {
            for (Path[] pair : legacySources(active)) {
                // A legacy source is moved only while its target is absent, so data already in the
                // active base is never overwritten by an older copy.
                if (Files.exists(pair[0]) && !Files.exists(pair[1])) {
                    moveTree(pair[0], pair[1], null);
                }
            }
            // Pull in stragglers stranded at the non-active location.
            Location other = current == Location.ROOT ? Location.CONFIG : Location.ROOT;
            Path otherBase = baseFor(other);
            if (Files.exists(otherBase)) {
                moveTree(otherBase, active, null);
            }
        } catch (IOException exception) {
            CombinedResourceLoaderClient.LOGGER.warn(
                    "Could not consolidate CRL storage into " + active, exception);
        }
        // Set even when consolidation failed, so a failing move is attempted once per run rather
        // than on every access.
        initialized = true;
    }

    private static void ensureInitialized() {
        if (!initialized) {
            init();
        }
    }

    @FunctionalInterface
    public interface ProgressListener {
        void onFile(String fileName);
    }

    /**
     * Moves all CRL data to the target location, then reloads the client's storage.
     * Returns false when the target is already the current location.
     *
     * @throws IOException when the move cannot complete or another migration is running
     */
    public static boolean migrateTo(Location target, ProgressListener listener)
            throws IOException {
        ensureInitialized();
        // Compared before taking the migration flag, so a no-op request succeeds even while
        // another migration runs.
        if (target == current) {
            return false;
        }
        if (!MIGRATING.compareAndSet(false, true)) {
            throw new IOException("A CRL storage migration is already in progress.");
        }
        try {
            Path srcBase = baseFor(current);
            Path dstBase = baseFor(target);
            if (Files.exists(srcBase)) {
                moveTree(srcBase, dstBase, listener);
            }
            // The pointer is written only after the move finishes; if the move throws, the pointer
            // and current still name the old location.
            writePointer(target);
            current = target;
            // Runs before the flag is cleared, so isMigrating stays true until storage has been
            // reloaded from the new base.
            ClientServerContent.reloadStorage();
            return true;
        } finally {
            MIGRATING.set(false);
        }
    }

    private static Location readPointer() throws IOException {
        Path pointer = pointerFile();
        if (!Files.isRegularFile(pointer)) {
            return Location.ROOT;
        }
        return Location.fromToken(Files.readString(pointer).trim());
    }

    private static void writePointer(Location location) throws IOException {
        Path pointer = pointerFile();
        Files.createDirectories(pointer.getParent());
        Files.writeString(pointer, location.token());
    }

    /** Moves a file or a whole tree, merging into {@code dst}; existing targets win. */
    private static void moveTree(Path src, Path dst, ProgressListener listener)
            throws IOException {
        if (!Files.exists(src)) {
            return;
        }
        if (Files.isRegularFile(src)) {
            moveFile(src, dst, listener);
            return;
        }
        List<Path> entries;
        try (Stream<Path> stream = Files.walk(src)) {
            // Sorted paths list each directory before its contents, so parent directories are
            // created before files are moved into them.
            entries = stream.sorted().toList();
        }
        for (Path entry : entries) {
            Path targetPath = dst.resolve(src.relativize(entry));
            if (Files.isDirectory(entry)) {
                Files.createDirectories(targetPath);
            } else {
                moveFile(entry, targetPath, listener);
            }
        }
        // Removes the emptied source directories; duplicate source files were already deleted by
        // moveFile.
        deleteTree(src);
    }

    private static void moveFile(Path src, Path dst, ProgressListener listener)
            throws IOException {
        if (listener != null) {
            listener.onFile(src.getFileName().toString());
        }
        if (dst.getParent() != null) {
            Files.createDirectories(dst.getParent());
        }
        // An existing target wins: the source copy is discarded rather than overwriting it.
        if (Files.exists(dst)) {
            Files.deleteIfExists(src);
            return;
        }
        try {
            // Any IOException from the move, not only a cross-device one, falls back to copy then
            // delete.
            Files.move(src, dst);
        } catch (IOException exception) {
            Files.copy(src, dst, StandardCopyOption.COPY_ATTRIBUTES);
            Files.deleteIfExists(src);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order visits children before parents, so each directory is empty when
            // deleted.
            List<Path> entries = stream.sorted(Comparator.reverseOrder()).toList();
            for (Path entry : entries) {
                Files.deleteIfExists(entry);
            }
        }
    }
}
