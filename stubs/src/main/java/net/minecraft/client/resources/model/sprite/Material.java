// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture of an atlas, by ids; baked, it is the sprite found there. */
public record Material(Identifier atlasLocation, Identifier texture) {
    public record Baked(Material material, TextureAtlasSprite sprite) {
    }
}
