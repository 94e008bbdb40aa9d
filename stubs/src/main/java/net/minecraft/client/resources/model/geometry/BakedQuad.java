// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Vector3fc;

/**
 * A baked quad: four positions (in blocks) with packed atlas UVs (see UVPair.pack), and the
 * material it is drawn with.
 */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, MaterialInfo materialInfo) {
    public Vector3fc position(int index) {
        return switch (index) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    public long packedUV(int index) {
        return switch (index) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    /** The sprite a quad is drawn with. */
    public record MaterialInfo(TextureAtlasSprite sprite) {
    }
}
