// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity.state;

/** What drawing a living entity needs. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float scale = 1.0F;
}
