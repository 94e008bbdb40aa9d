// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** The model of an entity: a tree of parts, posed from a render state. */
public abstract class EntityModel<T extends EntityRenderState> {
    private final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    /** Poses the parts for the state; the stand-in's models keep the pose the host gave them. */
    public void setupAnim(T state) {
    }
}
