// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** The crosshair points at a block, or at nothing (a miss) in the direction of one. */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    public BlockHitResult(BlockPos blockPos) {
        this(blockPos, false);
    }

    private BlockHitResult(BlockPos blockPos, boolean miss) {
        this.blockPos = blockPos;
        this.miss = miss;
    }

    public static BlockHitResult miss(BlockPos blockPos) {
        return new BlockHitResult(blockPos, true);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
