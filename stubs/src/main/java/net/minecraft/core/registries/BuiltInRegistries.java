// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.item.Item;

/**
 * The game's registries. They start with the vanilla entries that the client itself relies on (the
 * air block; the player, item and falling_block entity types); the host registers every other
 * block, item and entity type.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();

    static {
        BLOCK.register(Identifier.withDefaultNamespace("air"), new Block(RenderShape.INVISIBLE));
        ENTITY_TYPE.register(Identifier.withDefaultNamespace("player"),
                new EntityType<LivingEntity>((type, level) -> null, 0.6F, 1.8F));
        ENTITY_TYPE.register(Identifier.withDefaultNamespace("item"), new EntityType<>(Entity::new, 0.25F, 0.25F));
        ENTITY_TYPE.register(Identifier.withDefaultNamespace("falling_block"), new EntityType<>(Entity::new, 0.98F, 0.98F));
    }

    private BuiltInRegistries() {
    }
}
