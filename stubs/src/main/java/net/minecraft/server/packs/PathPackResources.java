// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a folder. */
public class PathPackResources implements PackResources {
    private final Path root;

    public PathPackResources(Path root) {
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root.resolve(String.join("/", path));
        return Files.isRegularFile(file) ? IoSupplier.create(file) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return getRootResource(type.getDirectory(), id.getNamespace(), id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = base.resolve(path);
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                Identifier id = Identifier.tryBuild(namespace, base.relativize(file).toString().replace('\\', '/'));
                if (id != null) {
                    output.accept(id, IoSupplier.create(file));
                }
            });
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        try (Stream<Path> folders = Files.list(root.resolve(type.getDirectory()))) {
            // Folder names are taken as namespaces without the character check the game makes,
            // which skips invalid names with a warning.
            folders.filter(Files::isDirectory).forEach(folder -> namespaces.add(folder.getFileName().toString()));
        } catch (IOException exception) {
            // No assets folder: no namespaces.
        }
        return namespaces;
    }

    @Override
    public void close() {
    }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier,
            com.solvara.client.mixin.PathResourcesSupplierAccessor {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(content);
        }

        /** The mod's accessor mixin, applied as Fabric Loader does. */
        @Override
        public Path combinedResourceLoader$getContent() {
            return content;
        }
    }
}
