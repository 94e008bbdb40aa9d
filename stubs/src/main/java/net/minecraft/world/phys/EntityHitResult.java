// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** The crosshair points at an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
