// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** The baked model of a block state, made of parts; a random source picks among variants. */
@FunctionalInterface
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);
}
