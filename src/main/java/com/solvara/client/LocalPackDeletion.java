/*
 * Finds the on-disk file or folder behind a resource pack through mixin accessors, and deletes it
 * only when it lies strictly inside the given resourcepacks folder. deletablePath does the lookup
 * and the containment check, and delete relies on it before removing anything. Folders are removed
 * bottom-up; files and symbolic links are removed directly.
 */
package com.solvara.client;

import com.solvara.client.mixin.FileResourcesSupplierAccessor;
import com.solvara.client.mixin.PackAccessor;
import com.solvara.client.mixin.PathResourcesSupplierAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.packs.repository.Pack;

public final class LocalPackDeletion {

    private LocalPackDeletion() {
    }

    /** Returns the exact local pack path that can be deleted, or {@code null}. */
    public static Path deletablePath(Pack pack, Path resourcePackDirectory) {
        // Packs that do not expose the accessor, and supplier types other than file or path, give
        // null.
        if (!(pack instanceof PackAccessor accessor)) {
            return null;
        }

        Path path = null;
        Pack.ResourcesSupplier supplier = accessor.combinedResourceLoader$getResourcesSupplier();
        if (supplier instanceof FileResourcesSupplierAccessor fileSupplier) {
            path = fileSupplier.combinedResourceLoader$getContent().toPath();
        } else if (supplier instanceof PathResourcesSupplierAccessor pathSupplier) {
            path = pathSupplier.combinedResourceLoader$getContent();
        }
        if (path == null) {
            return null;
        }

        Path root = resourcePackDirectory.toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        // Equality stops the folder itself from being deleted. Path.startsWith compares whole
        // components, so "resourcepacks2/x" is not inside "resourcepacks".
        if (target.equals(root) || !target.startsWith(root)) {
            return null;
        }
        return target;
    }

    /**
     * Deletes exactly the displayed local pack. Symbolic links are unlinked
     * rather than followed, so a link inside {@code resourcepacks} cannot delete
     * data at another location.
     */
    public static void delete(Pack pack, Path resourcePackDirectory) throws IOException {
        Path target = deletablePath(pack, resourcePackDirectory);
        if (target == null) {
            throw new IOException("Only local packs inside the resourcepacks folder can be deleted.");
        }

        // A target that has already vanished counts as deleted.
        if (!Files.exists(target)) {
            return;
        }

        if (Files.isDirectory(target) && !Files.isSymbolicLink(target)) {
            try (Stream<Path> paths = Files.walk(target)) {
                // Reverse order lists children before their parents, so "a/b/c.png" is deleted
                // before "a/b" and each directory is empty when its turn comes.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
            return;
        }

        // Covers zip files and symbolic links, including links to directories.
        Files.deleteIfExists(target);
    }
}
