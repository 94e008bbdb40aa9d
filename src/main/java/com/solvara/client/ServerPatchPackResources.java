/*
 * Serves a fixed set of client resources from in-memory byte arrays as a pack. Lookups and
 * listings check texture and sound bytes by id, and map a ".png.mcmeta" request back to the
 * metadata stored under the plain texture id. Only client resources exist here, and the pack holds
 * no open handles.
 */
package com.solvara.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * The server's published refresh as an in-memory pack, placed above every other pack. Metadata is
 * keyed by its texture id and served as that texture's ".png.mcmeta".
 */
final class ServerPatchPackResources implements PackResources {
    private static final String METADATA_SUFFIX = ".mcmeta";

    private final Map<Identifier, byte[]> textures;
    private final Map<Identifier, byte[]> metadata;
    private final Map<Identifier, byte[]> sounds;

    ServerPatchPackResources(Map<Identifier, byte[]> textures, Map<Identifier, byte[]> metadata, Map<Identifier, byte[]> sounds) {
        this.textures = textures;
        this.metadata = metadata;
        this.sounds = sounds;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // The pack has no root files, so every root lookup finds nothing.
        return null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        if (type != PackType.CLIENT_RESOURCES) {
            return null;
        }
        // Textures are checked before sounds, so a texture wins when both maps hold the same id.
        byte[] data = textures.containsKey(id) ? textures.get(id) : sounds.get(id);
        if (data == null && id.getPath().endsWith(".png" + METADATA_SUFFIX)) {
            // Only ".mcmeta" is stripped: "textures/block/stone.png.mcmeta" looks up the metadata
            // stored under "textures/block/stone.png".
            String texturePath = id.getPath().substring(0, id.getPath().length() - METADATA_SUFFIX.length());
            data = metadata.get(Identifier.fromNamespaceAndPath(id.getNamespace(), texturePath));
        }
        return supplier(data);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        if (type != PackType.CLIENT_RESOURCES) {
            return;
        }
        // The slash keeps a sibling folder from matching: path "textures/block" does not list
        // "textures/blocks/...".
        String prefix = path + "/";
        Stream.concat(Stream.concat(textures.keySet().stream(), sounds.keySet().stream()),
                        metadata.keySet().stream().map(id -> id.withSuffix(METADATA_SUFFIX)))
                .filter(id -> id.getNamespace().equals(namespace) && id.getPath().startsWith(prefix))
                .sorted()
                .forEach(id -> output.accept(id, getResource(type, id)));
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        if (type == PackType.CLIENT_RESOURCES) {
            // Namespaces come from texture and sound ids; metadata ids are not added here.
            textures.keySet().forEach(id -> namespaces.add(id.getNamespace()));
            sounds.keySet().forEach(id -> namespaces.add(id.getNamespace()));
        }
        return namespaces;
    }

    @Override
    public void close() {
    }

    private static IoSupplier<InputStream> supplier(byte[] data) {
        // Each call opens a new stream over the same array, so a resource can be read more than
        // once.
        return data == null ? null : () -> new ByteArrayInputStream(data);
    }
}
