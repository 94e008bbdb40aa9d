// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A kind of block with its states. Its name comes from its registry id. */
public class Block {
    private final StateDefinition<Block, BlockState> stateDefinition;

    /**
     * Host side: a block with one state per variant name (such as "axis=x"), or one state when no
     * variant is given; every state is drawn the way renderShape says.
     */
    public Block(RenderShape renderShape, String... variants) {
        List<BlockState> states = new ArrayList<>();
        for (String variant : variants.length == 0 ? new String[] {""} : variants) {
            states.add(new BlockState(this, variant, renderShape));
        }
        this.stateDefinition = new StateDefinition<>(states);
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.getPossibleStates().getFirst();
    }

    public MutableComponent getName() {
        return Component.translatable(Util.makeDescriptionId("block", BuiltInRegistries.BLOCK.getKey(this)));
    }
}
