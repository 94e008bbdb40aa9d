// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package net.minecraft.client.model.geom.builders;

/** A texture coordinate; packed, u is in the high and v in the low 32 bits of a long. */
public record UVPair(float u, float v) {
    public static long pack(float u, float v) {
        return (long) Float.floatToIntBits(u) << 32 | Float.floatToIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packedUV) {
        return Float.intBitsToFloat((int) (packedUV >> 32));
    }

    public static float unpackV(long packedUV) {
        return Float.intBitsToFloat((int) packedUV);
    }
}
