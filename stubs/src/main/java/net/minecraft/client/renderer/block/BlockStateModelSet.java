// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of each block state. The host registers them; a state without one has none (null). */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.get(state);
    }

    /** Host side: sets the model of a state. */
    public void register(BlockState state, BlockStateModel model) {
        models.put(state, model);
    }
}
