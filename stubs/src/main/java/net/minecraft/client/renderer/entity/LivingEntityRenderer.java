// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity with one model and a texture chosen per state. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected M model;

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
    }

    /** Turns the model to face its body rotation. */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float entityScale) {
        // Minecraft's also handles dying and sleeping poses; here every state just turns.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }

    /** The renderer's own scale of the model; none by default. */
    protected void scale(S state, PoseStack poseStack) {
    }
}
