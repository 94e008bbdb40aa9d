// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.Vec3;

/** One state of a block. The stand-in's blocks have no random model offset. */
public class BlockState {
    private final Block block;
    private final String variant;
    private final RenderShape renderShape;

    public BlockState(Block block, String variant, RenderShape renderShape) {
        this.block = block;
        this.variant = variant;
        this.renderShape = renderShape;
    }

    public Block getBlock() {
        return block;
    }

    public RenderShape getRenderShape() {
        return renderShape;
    }

    /** The seed that picks this state's random model variant at a position. */
    public long getSeed(BlockPos pos) {
        return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ());
    }

    public Vec3 getOffset(BlockPos pos) {
        return Vec3.ZERO;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (variant.isEmpty() ? "" : "[" + variant + "]");
    }
}
