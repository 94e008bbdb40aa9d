// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O output, T value);
}
