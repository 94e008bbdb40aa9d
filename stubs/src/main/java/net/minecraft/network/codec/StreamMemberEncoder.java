// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O output);
}
