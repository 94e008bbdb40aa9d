// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Holds what a frame submits until the feature renderer draws it; the drawing is not rebuilt. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
    }
}
