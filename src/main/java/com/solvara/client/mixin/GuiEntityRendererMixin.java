package com.solvara.client.mixin;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solvara.client.GuiEntityRendererProjectionAccessor;
import com.solvara.client.Texture3DCamera;
import com.solvara.client.Texture3DGridRenderer;
import com.solvara.client.Texture3DRenderHook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.GuiEntityRenderer;
import net.minecraft.client.gui.render.state.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the 3D texture editor's entity through its perspective camera, with its live texture and
 * floor grid. The projection is borrowed while the picture renders and given back after prepare
 * (PictureInPictureRendererMixin).
 */
@Mixin(GuiEntityRenderer.class)
public class GuiEntityRendererMixin implements GuiEntityRendererProjectionAccessor {
    @Unique private GpuBufferSlice combinedResourceLoader$previousProjection;
    @Unique private ProjectionType combinedResourceLoader$previousProjectionType;
    @Unique private boolean combinedResourceLoader$projectionBorrowed;

    /**
     * Runs before each picture renders. An editor camera's projection stays set until the release
     * below.
     */
    @Inject(method = "renderToTexture", at = @At("HEAD"))
    private void combinedResourceLoader$editorCamera(GuiEntityRenderState state, PoseStack poseStack, CallbackInfo callbackInfo) {
        EntityRenderState entity = state.renderState();
        Texture3DCamera.Settings camera = Texture3DCamera.get(entity);
        if (camera != null) {
            // Only the first borrow saves. A second editor render before release would otherwise
            // save the editor's own projection as the one to restore.
            if (!combinedResourceLoader$projectionBorrowed) {
                combinedResourceLoader$previousProjection = RenderSystem.getProjectionMatrixBuffer();
                combinedResourceLoader$previousProjectionType = RenderSystem.getProjectionType();
                combinedResourceLoader$projectionBorrowed = true;
            }
            // The aspect comes from the picture's own pixel size.
            Texture3DCamera.applyProjection(camera, state.x1() - state.x0(), state.y1() - state.y0());
            // The pixel-space pose becomes model units seen from the eye: the model sits distance
            // in front of it and +z points away, as Texture3DProjection.project has it. The flip of
            // z keeps the normal matrix the picture's own scale gave.
            poseStack.last().pose().identity().translate(0.0F, 0.0F, -camera.distance()).scale(1.0F, 1.0F, -1.0F);
        }
        Texture3DRenderHook.beforeEntityRender(entity);
        // The grid is in the model's space, so it gets the translation and rotation the entity gets.
        PoseStack gridPose = new PoseStack();
        // Copied after the camera change above, so the grid is seen through the same camera as the
        // entity.
        gridPose.last().pose().set(poseStack.last().pose());
        gridPose.translate(state.translation().x, state.translation().y, state.translation().z);
        gridPose.mulPose(state.rotation());
        Texture3DGridRenderer.render(entity, gridPose,
                Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher().getSubmitNodeStorage());
    }

    @Override
    public void combinedResourceLoader$releaseEditorProjection() {
        // Does nothing unless an editor render borrowed the projection, so it may be called after
        // every picture.
        if (!combinedResourceLoader$projectionBorrowed) {
            return;
        }
        RenderSystem.setProjectionMatrix(combinedResourceLoader$previousProjection, combinedResourceLoader$previousProjectionType);
        combinedResourceLoader$previousProjection = null;
        combinedResourceLoader$projectionBorrowed = false;
    }
}
