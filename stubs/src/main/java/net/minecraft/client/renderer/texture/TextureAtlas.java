// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A texture holding many sprites by name. The host places the sprites; the missing sprite
 * (minecraft:missingno, 16x16) sits at the top left corner.
 */
public class TextureAtlas extends AbstractTexture {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(Identifier location, int width, int height, int mipLevels) {
        this.location = location;
        this.texture = new GpuTexture(width, height, mipLevels);
        this.missingSprite = addSprite(new SpriteContents(Identifier.withDefaultNamespace("missingno"), 16, 16), 0, 0);
    }

    public Identifier location() {
        return location;
    }

    /** Host side: places a sprite at (x, y) of the atlas. */
    public TextureAtlasSprite addSprite(SpriteContents contents, int x, int y) {
        int width = texture.getWidth(0);
        int height = texture.getHeight(0);
        if (x < 0 || y < 0 || x + contents.width() > width || y + contents.height() > height) {
            throw new IllegalArgumentException("Sprite " + contents.name() + " does not fit the " + width + "x" + height + " atlas at " + x + "," + y);
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(contents, width, height, x, y);
        sprites.put(contents.name(), sprite);
        return sprite;
    }

    /** The sprite with the name, or the missing sprite. */
    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missingSprite);
    }

    public TextureAtlasSprite missingSprite() {
        return missingSprite;
    }
}
