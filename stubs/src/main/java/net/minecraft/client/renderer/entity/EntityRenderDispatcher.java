// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer of each entity type; the host registers them. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    /** The renderer of the entity's type, or null when the type has none. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Players get their type's renderer here; Minecraft picks one by skin model.
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer<? super E, ?> renderer = getRenderer(entity);
        if (renderer == null) {
            throw new IllegalStateException("No entity renderer for " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        }
        return renderer.createRenderState(entity, partialTick);
    }

    /** Host side: sets the renderer of an entity type. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRenderer<T, ?> renderer) {
        renderers.put(type, renderer);
    }
}
