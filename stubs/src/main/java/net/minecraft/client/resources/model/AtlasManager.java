// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/** The texture atlases by id; the host registers them. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new LinkedHashMap<>();

    public void forEach(BiConsumer<Identifier, TextureAtlas> action) {
        atlases.forEach(action);
    }

    /** Host side: adds an atlas under its location. */
    public void register(TextureAtlas atlas) {
        atlases.put(atlas.location(), atlas);
    }
}
