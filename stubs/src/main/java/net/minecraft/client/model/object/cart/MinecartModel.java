// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.model.object.cart;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;

/** The minecart's model. */
public class MinecartModel extends EntityModel<MinecartRenderState> {
    public MinecartModel(ModelPart root) {
        super(root);
    }
}
