// Stand-in for the host's (Minecraft's) interface of the same name: no part of the mod.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** One part of a baked block model: its quads culled by each face, or never culled (null). */
@FunctionalInterface
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction direction);
}
