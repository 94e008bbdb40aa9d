// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(Identifier id);

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
