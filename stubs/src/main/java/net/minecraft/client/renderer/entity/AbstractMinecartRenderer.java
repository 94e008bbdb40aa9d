// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.object.cart.MinecartModel;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;
import net.minecraft.world.entity.Entity;

/** Draws a minecart with the minecart model. */
public abstract class AbstractMinecartRenderer<T extends Entity, S extends MinecartRenderState> extends EntityRenderer<T, S> {
    protected final MinecartModel model;

    protected AbstractMinecartRenderer(MinecartModel model) {
        this.model = model;
    }
}
