/*
 * Validates audio files or edited clip bytes, copies them into the custom sound folder under a
 * random UUID name, and returns a source id made of SOURCE_PREFIX plus that UUID. Later calls turn
 * the id back into a path. store and storeBytes check the audio first. storeNew then writes to a
 * hidden temporary file and moves it into place, so the final name only appears once the writer
 * has finished. chooseSoundFile tries the tinyfd native dialog and falls back to AWT; both dialogs
 * share the last-used directory. pathFor checks ids for supplierFor and delete, and pruneUnused
 * removes stored files that no override or library entry names.
 */
package com.solvara.client;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.packs.resources.IoSupplier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class CustomSoundStore {

    /**
     * A store call returns this prefix followed by a UUID, and the file on disk is that UUID plus
     * EXTENSION.
     */
    public static final String SOURCE_PREFIX = "custom-sound:";
    /**
     * Every stored file gets this suffix, including copies of .wav, .aiff and .au sources and
     * edited clips. pathFor and pruneUnused build names with the same suffix.
     */
    private static final String EXTENSION = ".ogg";

    /** Formats the picker may offer. */
    private static final String[] SUPPORTED_EXTENSIONS = {".ogg", ".wav", ".aif", ".aiff", ".au"};

    /**
     * Stays null until the first check, then caches the result. A native picker failure sets it to
     * FALSE for the rest of the session.
     */
    private static Boolean nativePickerAvailable;
    /**
     * Read and updated by both pickers, so each dialog opens where the last successful choice was
     * made.
     */
    private static Path lastDialogDirectory;

    private CustomSoundStore() {
    }

    public static Path root() {
        return CrlStorage.sounds();
    }

    /**
     * Returns the new source id, or throws IOException with a user-facing message when the file is
     * missing, empty, oversized or not readable as audio.
     */
    public static String store(Path source) throws IOException {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IOException("Choose an .ogg, .wav, .aiff or .au audio file.");
        }
        long size = Files.size(source);
        // Accepts sizes from 1 to Integer.MAX_VALUE bytes, so a 0-byte file is rejected here.
        if (size < 1L || size > Integer.MAX_VALUE) {
            throw new IOException("The sound file is empty or too large for Minecraft to load.");
        }

        // The extension test ignores case, so "Song.OGG" takes the Ogg branch. Any other name,
        // including unknown extensions, goes through the PCM probe.
        String lower = source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".ogg")) {
            try (InputStream input = Files.newInputStream(source)) {
                // The parsed result is discarded, so only an exception from OggVorbisInfo.read
                // rejects the file.
                OggVorbisInfo.read(input);
            }
        } else {
            try (InputStream input = CrlPcmAudioStream.buffered(Files.newInputStream(source))) {
                if (!CrlPcmAudioStream.isSupported(input)) {
                    throw new IOException("That audio format is not supported. Use .ogg, .wav, .aiff or .au (MP3 needs converting first).");
                }
            }
        }

        // The lambda receives the temporary path from storeNew, not the final destination.
        return storeNew(target -> Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING));
    }

    /** Stores the bytes of an edited clip as a new custom sound. */
    public static String storeBytes(byte[] data) throws IOException {
        if (data == null || data.length < 1) {
            throw new IOException("The edited clip is empty.");
        }
        try (InputStream input = CrlPcmAudioStream.buffered(new ByteArrayInputStream(data))) {
            if (!CrlPcmAudioStream.isSupported(input)) {
                throw new IOException("The edited clip could not be encoded.");
            }
        }
        return storeNew(target -> Files.write(target, data));
    }

    /**
     * Creates the folder if needed, picks a fresh UUID, has the writer fill a temporary file, and
     * then moves that file to "<uuid>.ogg".
     */
    private static String storeNew(SourceWriter writer) throws IOException {
        Files.createDirectories(root());
        String id = UUID.randomUUID().toString();
        Path destination = root().resolve(id + EXTENSION);
        // The leading dot and .tmp suffix keep this name from ending in EXTENSION.
        Path temporary = root().resolve("." + id + ".tmp");
        try {
            writer.writeTo(temporary);
            move(temporary, destination);
        } finally {
            // After a successful move this does nothing. After a failed write or move it removes
            // the partial file, and the original exception still propagates.
            Files.deleteIfExists(temporary);
        }
        return SOURCE_PREFIX + id;
    }

    /**
     * Returns null when the user cancels or the AWT dialog cannot be shown.
     */
    public static Path chooseSoundFile() {
        if (nativePickerAvailable()) {
            try {
                return chooseWithNativePicker();
            } catch (Throwable throwable) {
                nativePickerAvailable = Boolean.FALSE;
                CombinedResourceLoaderClient.LOGGER.warn("Native sound picker failed; falling back to AWT", throwable);
            }
        }
        return chooseWithAwt();
    }

    private static boolean nativePickerAvailable() {
        if (nativePickerAvailable == null) {
            try {
                // Only checks that the class can be loaded, and only on the first call.
                Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");
                nativePickerAvailable = Boolean.TRUE;
            } catch (Throwable throwable) {
                CombinedResourceLoaderClient.LOGGER.debug("tinyfd is not on the classpath", throwable);
                nativePickerAvailable = Boolean.FALSE;
            }
        }
        return nativePickerAvailable;
    }

    private static Path chooseWithNativePicker() {
        // The filter strings live in this stack frame, which is freed when the try block exits.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(SUPPORTED_EXTENSIONS.length);
            for (String extension : SUPPORTED_EXTENSIONS) {
                filters.put(stack.UTF8("*" + extension));
            }
            // Resets the position to 0 and the limit to the five patterns written, so tinyfd reads
            // exactly those.
            filters.flip();

            Path start = lastDialogDirectory != null && Files.isDirectory(lastDialogDirectory)
                    ? lastDialogDirectory
                    : FabricLoader.getInstance().getGameDir();
            String selected = TinyFileDialogs.tinyfd_openFileDialog(
                    "Upload custom sound",
                    start.toAbsolutePath() + File.separator,
                    filters,
                    "Audio files",
                    false
            );
            // A null or blank result means the dialog was cancelled.
            if (selected == null || selected.isBlank()) {
                return null;
            }
            Path chosen = Path.of(selected);
            if (chosen.getParent() != null) {
                lastDialogDirectory = chosen.getParent();
            }
            return chosen;
        }
    }

    private static Path chooseWithAwt() {
        AtomicReference<Path> selected = new AtomicReference<>();
        try {
            // Blocks the calling thread until the modal dialog closes on the AWT event thread. The
            // choice is passed out through the AtomicReference.
            EventQueue.invokeAndWait(() -> {
                FileDialog dialog = new FileDialog((Frame) null, "Upload custom sound", FileDialog.LOAD);
                dialog.setMultipleMode(false);

                if (lastDialogDirectory == null) {
                    lastDialogDirectory = FabricLoader.getInstance().getGameDir();
                }
                if (Files.isDirectory(lastDialogDirectory)) {
                    dialog.setDirectory(lastDialogDirectory.toString());
                }

                dialog.setFilenameFilter((directory, name) -> isSupportedAudioName(name));
                dialog.setVisible(true);

                // getFile is null when the dialog is cancelled.
                if (dialog.getFile() != null && dialog.getDirectory() != null) {
                    Path chosen = Path.of(dialog.getDirectory(), dialog.getFile());
                    selected.set(chosen);
                    lastDialogDirectory = chosen.getParent();
                }
                dialog.dispose();
            });
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and falls through to return whatever was set, which is
            // null here.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException exception) {
            CombinedResourceLoaderClient.LOGGER.warn("Could not open the custom sound picker", exception.getCause());
        }
        return selected.get();
    }

    /**
     * A null name counts as unsupported.
     */
    public static boolean isSupportedAudioName(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".ogg")
                || lower.endsWith(".wav")
                || lower.endsWith(".aif")
                || lower.endsWith(".aiff")
                || lower.endsWith(".au");
    }

    public static boolean isCustomSource(String sourceId) {
        return sourceId != null && sourceId.startsWith(SOURCE_PREFIX);
    }

    /**
     * Returns null when a well-formed id has no file, but throws when the id itself is malformed.
     * Each call to the supplier opens a new stream.
     */
    public static IoSupplier<InputStream> supplierFor(String sourceId) throws IOException {
        Path path = pathFor(sourceId);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        return () -> Files.newInputStream(path);
    }

    public static boolean delete(String sourceId) throws IOException {
        // Returns false when the file was already gone.
        return Files.deleteIfExists(pathFor(sourceId));
    }

    /**
     * Collects "<uuid>.ogg" names from custom-source override pack ids and library ids, then asks
     * CrlStorage to delete the other .ogg files in the folder. Null overrides are skipped.
     */
    public static void pruneUnused(Collection<SoundOverride> overrides, Collection<String> librarySourceIds)
            throws IOException {
        Set<String> retained = new HashSet<>();
        for (SoundOverride override : overrides) {
            if (override == null || !isCustomSource(override.packId())) {
                continue;
            }
            retained.add(override.packId().substring(SOURCE_PREFIX.length()) + EXTENSION);
        }
        for (String sourceId : librarySourceIds) {
            if (isCustomSource(sourceId)) {
                retained.add(sourceId.substring(SOURCE_PREFIX.length()) + EXTENSION);
            }
        }
        CrlStorage.deleteUnlisted(root(), EXTENSION, retained);
    }

    /**
     * For example, "custom-sound:" followed by a valid UUID resolves to that UUID plus ".ogg"
     * under the folder. Any other prefix, or a suffix that UUID.fromString rejects, throws
     * IOException.
     */
    static Path pathFor(String sourceId) throws IOException {
        if (!isCustomSource(sourceId)) {
            throw new IOException("Invalid custom sound source: " + sourceId);
        }
        String id = sourceId.substring(SOURCE_PREFIX.length());
        try {
            UUID.fromString(id);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid custom sound source: " + sourceId, exception);
        }

        Path base = root().toAbsolutePath().normalize();
        Path target = base.resolve(id + EXTENSION).normalize();
        // A second guard on top of the UUID check: the normalised target must stay under the
        // normalised folder.
        if (!target.startsWith(base)) {
            throw new IOException("Custom sound path leaves CRL-Sounds.");
        }
        return target;
    }

    private static void move(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, destination);
        }
    }

    /**
     * Lets storeNew accept either a file copy or a byte write, both of which may throw
     * IOException.
     */
    @FunctionalInterface
    private interface SourceWriter {
        void writeTo(Path path) throws IOException;
    }
}
