// Stand-in for the host's (Minecraft's) record of the same name: no part of the mod.
package net.minecraft.client.gui.render.state.pip;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One entity drawn in a box of the screen, as GuiGraphicsExtractor.entity records it. */
public record GuiEntityRenderState(EntityRenderState renderState, Vector3f translation, Quaternionf rotation,
        int x0, int y0, int x1, int y1) {
}
