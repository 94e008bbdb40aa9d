// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.block.MovingBlockRenderState;

/** What drawing a falling block needs. */
public class FallingBlockRenderState extends EntityRenderState {
    public final MovingBlockRenderState movingBlockRenderState = new MovingBlockRenderState();
}
