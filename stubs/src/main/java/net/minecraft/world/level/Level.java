// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * A world: the blocks the host placed (air elsewhere), one biome everywhere, the overworld's face
 * lighting, and a light engine.
 */
public abstract class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Holder<Biome> biome = Holder.direct(new Biome());
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("air")).defaultBlockState();
    }

    /** Host side: places a block state. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        // Always true; the game gives false for an unchanged or out-of-world position.
        return true;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
