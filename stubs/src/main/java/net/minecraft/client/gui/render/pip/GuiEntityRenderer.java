// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.render.state.pip.GuiEntityRenderState;

/** Draws the entities of GuiGraphicsExtractor.entity into their own texture; the drawing is not rebuilt. */
public class GuiEntityRenderer extends PictureInPictureRenderer<GuiEntityRenderState> {
    /** Draws one entity with the pose the picture's size and scale set up. */
    protected void renderToTexture(GuiEntityRenderState renderState, PoseStack poseStack) {
    }
}
