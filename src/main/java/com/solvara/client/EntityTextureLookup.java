/*
 * Turns the entity under the crosshair into a selection with its registry id, display name and the
 * one texture its renderer reports, and tests whether a texture resource id belongs to an entity
 * id. capture asks primaryTexture for the renderer's texture: boats through a mixin accessor,
 * minecarts by a fixed path, and living entities through a freshly built render state.
 * textureResourceId normalises that texture to the "namespace:textures/....png" form.
 * matchesEntityTexture works on the two id strings alone, using namespace, folder and file-name
 * rules.
 */
package com.solvara.client;

import com.solvara.client.mixin.AbstractBoatRendererAccessor;

import java.util.LinkedHashSet;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Mirrors {@link ItemTextureLookup} for the entity target.
 */
public final class EntityTextureLookup {

    private EntityTextureLookup() {
    }

    /**
     * Returns the selection currently under the crosshair, or {@code null} when
     * no entity is being looked at.
     */
    public static TextureSelectionResult capture(Minecraft client) {
        // Also returns null when the hit is a block or a miss.
        if (client == null || !(client.hitResult instanceof EntityHitResult entityHitResult)) {
            return null;
        }

        Entity entity = entityHitResult.getEntity();
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();

        // The texture is stored in its full "textures/...png" resource form.
        LinkedHashSet<String> textures = new LinkedHashSet<>();
        // When the renderer exposes no texture, the result still carries the entity but an empty
        // texture set.
        Identifier primaryTexture = primaryTexture(client, entity);
        if (primaryTexture != null) {
            textures.add(textureResourceId(primaryTexture));
        }

        return new TextureSelectionResult(
                entityId,
                entity.getType().getDescription().getString(),
                textures,
                TextureSelectionResult.TargetKind.ENTITY
        );
    }

    /**
     * The texture that draws this entity, or {@code null} when its renderer
     * exposes none.
     */
    private static Identifier primaryTexture(Minecraft client, Entity entity) {
        EntityRenderer renderer = client.getEntityRenderDispatcher().getRenderer(entity);

        if (renderer instanceof AbstractBoatRendererAccessor boatRenderer) {
            return boatRenderer.combinedResourceLoader$texture();
        }

        // Every minecart renderer reports the plain minecart texture, whatever the cart variant.
        if (renderer instanceof AbstractMinecartRenderer) {
            return Identifier.withDefaultNamespace("textures/entity/minecart/minecart.png");
        }

        // `getTextureLocation` sits behind a wildcard cast, so reach state-aware entries
        // through a raw type.
        if (renderer instanceof LivingEntityRenderer livingRenderer) {
            // Builds a throwaway render state at partial tick 0 just to ask the renderer which
            // texture it would use.
            EntityRenderState state = renderer.createRenderState(entity, 0f);
            if (state instanceof LivingEntityRenderState livingState) {
                return livingRenderer.getTextureLocation(livingState);
            }
            return null;
        }

        return null;
    }

    /**
     * Whether {@code resourceId} is an entity texture belonging to {@code entityId},
     * matched by its folder or by its file name.
     */
    static boolean matchesEntityTexture(String entityId, String resourceId) {
        // tryParse yields null for malformed ids, which then fail the match instead of throwing.
        Identifier entity = Identifier.tryParse(entityId);
        Identifier texture = Identifier.tryParse(resourceId);
        if (entity == null || texture == null || !entity.getNamespace().equals(texture.getNamespace())) {
            return false;
        }

        String path = texture.getPath().toLowerCase(Locale.ROOT);
        if (!path.startsWith("textures/entity/") || !path.endsWith(".png")) {
            return false;
        }

        String entityPath = entity.getPath().toLowerCase(Locale.ROOT);
        // Keeps only the last path segment, so "a/b/zombie" gives "zombie".
        String entityName = entityPath.substring(entityPath.lastIndexOf('/') + 1);
        // Strips the "textures/entity/" prefix and the ".png" suffix, so
        // "textures/entity/pig/pig.png" gives "pig/pig".
        String relativePath = path.substring("textures/entity/".length(), path.length() - 4);
        String fileName = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);

        // For "minecraft:pig", "textures/entity/pig/pig.png" matches by folder, and
        // "textures/entity/pig_saddle.png" matches because its file name starts with "pig_".
        return path.contains("/" + entityPath + "/")
                || fileName.equals(entityName)
                || entityName.equals(Texture3DTargetResolver.reorderedEntityTextureName(relativePath))
                || fileName.startsWith(entityName + "_")
                || fileName.endsWith("_" + entityName);
    }

    /**
     * For example, "minecraft:entity/pig/pig" becomes "minecraft:textures/entity/pig/pig.png". An
     * id already in full form passes through unchanged.
     */
    private static String textureResourceId(Identifier texture) {
        String path = texture.getPath();
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        return texture.getNamespace() + ":" + path;
    }
}
