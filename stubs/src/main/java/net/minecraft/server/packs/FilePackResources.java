// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a zip archive. */
public class FilePackResources implements PackResources {
    private final ZipFile zip;

    public FilePackResources(File file) {
        try {
            // The zip is opened here and a failure throws at once; the game opens it lazily and,
            // when it cannot, logs the error and serves no resources.
            this.zip = new ZipFile(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        ZipEntry entry = zip.getEntry(String.join("/", path));
        return entry == null || entry.isDirectory() ? null : IoSupplier.create(zip, entry);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return getRootResource(type.getDirectory(), id.getNamespace(), id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String base = type.getDirectory() + "/" + namespace + "/";
        String prefix = base + path + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                Identifier id = Identifier.tryBuild(namespace, entry.getName().substring(base.length()));
                if (id != null) {
                    output.accept(id, IoSupplier.create(zip, entry));
                }
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        String root = type.getDirectory() + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            int slash = name.indexOf('/', root.length());
            // Any first folder name counts as a namespace in this stub, whereas the game skips
            // names with characters outside [a-z0-9_.-] and logs a warning.
            if (name.startsWith(root) && slash > root.length()) {
                namespaces.add(name.substring(root.length(), slash));
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
        try {
            zip.close();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static class FileResourcesSupplier implements Pack.ResourcesSupplier,
            com.solvara.client.mixin.FileResourcesSupplierAccessor {
        private final File content;

        public FileResourcesSupplier(File content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new FilePackResources(content);
        }

        /** The mod's accessor mixin, applied as Fabric Loader does. */
        @Override
        public File combinedResourceLoader$getContent() {
            return content;
        }
    }
}
