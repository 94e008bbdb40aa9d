// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;

    static IoSupplier<InputStream> create(Path path) {
        return () -> Files.newInputStream(path);
    }

    static IoSupplier<InputStream> create(ZipFile zip, ZipEntry entry) {
        return () -> zip.getInputStream(entry);
    }
}
