package com.solvara.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Uploads client-side {@code NativeImage} data directly to live atlas sprites. */
public final class CrlSpriteWriter {
    private CrlSpriteWriter() {
    }

    /** The atlas sprite id for a {@code textures/...png} path, or {@code null} for any other path. */
    public static Identifier spriteIdFor(Identifier textureId) {
        String path = textureId.getPath();
        if (!path.startsWith("textures/") || !path.endsWith(".png")) {
            return null;
        }
        // Example: "textures/block/stone.png" gives the sprite id "block/stone" in the same
        // namespace.
        return Identifier.fromNamespaceAndPath(textureId.getNamespace(),
                path.substring("textures/".length(), path.length() - ".png".length()));
    }

    /** Live atlas sprites currently bound to {@code textureId}'s exact path. */
    public static List<Target> targetsFor(Identifier textureId) {
        Identifier spriteId = spriteIdFor(textureId);
        if (spriteId == null) {
            return List.of();
        }
        Minecraft minecraft = Minecraft.getInstance();
        List<Target> targets = new ArrayList<>();
        minecraft.getAtlasManager().forEach((atlasId, atlas) -> {
            try {
                TextureAtlasSprite sprite = atlas.getSprite(spriteId);
                // The name check rejects sprites that the atlas resolves to something other than
                // the requested id.
                if (sprite != atlas.missingSprite() && sprite.contents().name().equals(spriteId)) {
                    targets.add(new Target(atlas, sprite));
                }
            } catch (RuntimeException ignored) {
                // An atlas that fails to resolve the sprite is skipped.
            }
        });
        return List.copyOf(targets);
    }

    /** One mutable mip chain writer for a loaded sprite inside its current atlas allocation. */
    public record Target(TextureAtlas atlas, TextureAtlasSprite sprite) {
        public int width() {
            return sprite.contents().width();
        }

        public int height() {
            return sprite.contents().height();
        }

        /**
         * Writes {@code source} and a resampled mip pyramid into the sprite's atlas placement. The caller
         * must pass an image matching {@link #width()} by {@link #height()} and keeps ownership of it.
         */
        public void write(NativeImage source) {
            GpuTexture texture = atlas.getTexture();
            // Example: a 16x16 sprite allows 1 + 4 = 5 levels, capped by the texture's own mip
            // count and at least 1.
            int mipCount = Math.max(1, Math.min(texture.getMipLevels(),
                    1 + CrlSpriteWriter.floorLog2(Math.min(width(), height()))));
            NativeImage[] mips = new NativeImage[mipCount];
            // Level 0 is the caller's image and is never closed here; the finally block starts at
            // level 1.
            mips[0] = source;
            try {
                for (int level = 1; level < mips.length; level++) {
                    mips[level] = CrlSpriteWriter.downsampleHalf(mips[level - 1]);
                }
                for (int level = 0; level < mips.length; level++) {
                    NativeImage image = mips[level];
                    // The sprite's UV origin is scaled by each level's texture size to find that
                    // level's pixel offset.
                    RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image,
                            level, 0, Math.round(sprite.getU0() * texture.getWidth(level)),
                            Math.round(sprite.getV0() * texture.getHeight(level)));
                }
            } finally {
                // Generated mips are closed even when an upload throws, so native memory is not
                // leaked.
                for (int level = 1; level < mips.length; level++) {
                    if (mips[level] != null && !mips[level].isClosed()) {
                        mips[level].close();
                    }
                }
            }
        }
    }

    /**
     * Returns {@code source} when its dimensions already match, a nearest-neighbour enlargement when it is
     * the same integral multiple along both axes, or {@code null}. The latter omits this edit rather than
     * loading pixels stretched differently along each axis into the atlas.
     */
    public static NativeImage fitExactly(NativeImage source, int width, int height) {
        if (source.getWidth() == width && source.getHeight() == height) {
            return source;
        }
        // The size guard comes before the modulo so a zero-sized source cannot divide by zero.
        if (source.getWidth() <= 0 || source.getHeight() <= 0
                || width % source.getWidth() != 0 || height % source.getHeight() != 0) {
            return null;
        }
        int scaleX = width / source.getWidth();
        int scaleY = height / source.getHeight();
        // Example: 8x8 into 16x16 has scale 2 on both axes and is accepted; 8x8 into 16x32 is
        // refused.
        if (scaleX != scaleY) {
            return null;
        }
        // The new image belongs to the caller, who must close it.
        NativeImage scaled = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled.setPixel(x, y, source.getPixel(x / scaleX, y / scaleY));
            }
        }
        return scaled;
    }

    private static NativeImage downsampleHalf(NativeImage source) {
        // Each axis halves but never below 1, so a 4x1 source becomes 2x1.
        int width = Math.max(1, source.getWidth() >> 1);
        int height = Math.max(1, source.getHeight() >> 1);
        NativeImage result = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            // Clamping repeats the last row or column when the source size is odd or 1.
            int y0 = Math.min(source.getHeight() - 1, 2 * y);
            int y1 = Math.min(source.getHeight() - 1, y0 + 1);
            for (int x = 0; x < width; x++) {
                int x0 = Math.min(source.getWidth() - 1, 2 * x);
                int x1 = Math.min(source.getWidth() - 1, x0 + 1);
                result.setPixel(x, y, averagePixels(source.getPixel(x0, y0), source.getPixel(x1, y0),
                        source.getPixel(x0, y1), source.getPixel(x1, y1)));
            }
        }
        return result;
    }

    private static int averagePixels(int one, int two, int three, int four) {
        // Each of the four 8-bit channels is averaged separately so carries cannot spill between
        // channels.
        return averageChannel(one, two, three, four, 24) << 24
                | averageChannel(one, two, three, four, 16) << 16
                | averageChannel(one, two, three, four, 8) << 8
                | averageChannel(one, two, three, four, 0);
    }

    private static int averageChannel(int one, int two, int three, int four, int shift) {
        // Adding 2 before dividing by 4 rounds to nearest; e.g. 1, 1, 2, 2 gives 1.5, rounded to
        // 2.
        return (((one >>> shift) & 0xff) + ((two >>> shift) & 0xff)
                + ((three >>> shift) & 0xff) + ((four >>> shift) & 0xff) + 2) / 4;
    }

    private static int floorLog2(int value) {
        // Example: 16 gives 4 and 17 gives 4; values of 1 or less give 0.
        return value <= 1 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
    }
}
