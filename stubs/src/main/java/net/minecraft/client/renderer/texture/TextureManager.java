// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The registered textures by id; registering over an id closes the old texture. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /** Registers a texture that loads its resource; its pixels go to the GPU, which is not rebuilt. */
    public void registerAndLoad(Identifier id, AbstractTexture texture) {
        // Loads nothing here; the game loads the texture's resource too.
        register(id, texture);
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
