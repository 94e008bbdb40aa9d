// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

public class GameRenderer {
    /**
     * Fixed size; Minecraft's follows the window.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(1920, 1080);
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public FeatureRenderDispatcher getFeatureRenderDispatcher() {
        return featureRenderDispatcher;
    }
}
