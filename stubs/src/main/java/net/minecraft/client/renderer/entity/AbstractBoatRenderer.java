// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Draws a boat with its model and texture. */
public abstract class AbstractBoatRenderer extends EntityRenderer<Entity, BoatRenderState> {
    private final Identifier texture;

    protected AbstractBoatRenderer(Identifier texture) {
        this.texture = texture;
    }

    @Override
    public BoatRenderState createRenderState() {
        return new BoatRenderState();
    }

    protected abstract EntityModel<BoatRenderState> model();
}
