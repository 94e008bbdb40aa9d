// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one and its size. Its name comes from its registry id. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    /** Host side: a type whose entities the factory makes (a factory may make none, as for players). */
    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type in the level, or null when this type can't be made so. */
    public T create(Level level, EntitySpawnReason reason) {
        // The game also gives null when the level hasn't enabled this type.
        return factory.create(this, level);
    }

    public Component getDescription() {
        return Component.translatable(Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this)));
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
