package com.solvara.client;

import java.util.LinkedHashSet;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

/**
 * The item counterpart to {@link BlockTextureLookup}.
 */
public final class ItemTextureLookup {

    private ItemTextureLookup() {
    }

    /**
     * Returns the selection currently held by the local player (main hand, then
     * off hand), or {@code null} when a block or entity is being looked at or
     * nothing is held.
     */
    public static TextureSelectionResult captureHeldItem(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        // A block or entity in view takes priority, so this returns null and the other lookups
        // handle it.
        if (isLookingAtTarget(client.hitResult)) {
            return null;
        }

        ItemStack held = client.player.getMainHandItem();
        if (held.isEmpty()) {
            // The off hand is checked only when the main hand is empty.
            held = client.player.getOffhandItem();
        }
        if (held.isEmpty()) {
            return null;
        }

        String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();

        LinkedHashSet<String> textures = new LinkedHashSet<>();
        // Use the particle material picked from the item's GUI render state.
        ItemStackRenderState renderState = new ItemStackRenderState();
        client.getItemModelResolver().updateForLiving(
                renderState,
                held,
                ItemDisplayContext.GUI,
                client.player
        );
        // A new random source per call, so items with several particle materials may give a
        // different texture each time.
        Material.Baked particleMaterial = renderState.pickParticleMaterial(RandomSource.create());
        if (particleMaterial != null && particleMaterial.sprite() != null) {
            textures.add(BlockTextureLookup.spriteToTextureResourceId(
                    particleMaterial.sprite().contents().name()
            ));
        }

        return new TextureSelectionResult(
                itemId,
                held.getHoverName().getString(),
                textures,
                TextureSelectionResult.TargetKind.ITEM
        );
    }

    /**
     * Whether {@code resourceId} is the icon of {@code itemId}.
     */
    static boolean matchesItemTexture(String itemId, String resourceId) {
        Identifier item = Identifier.tryParse(itemId);
        Identifier texture = Identifier.tryParse(resourceId);
        if (item == null || texture == null || !item.getNamespace().equals(texture.getNamespace())) {
            return false;
        }

        // Item icons may also come from block textures.
        String path = texture.getPath().toLowerCase(Locale.ROOT);
        // Reads as (not item and not block) or not png, since && binds tighter than ||.
        if (!path.startsWith("textures/item/") && !path.startsWith("textures/block/") || !path.endsWith(".png")) {
            return false;
        }

        String itemPath = item.getPath().toLowerCase(Locale.ROOT);
        String itemName = itemPath.substring(itemPath.lastIndexOf('/') + 1);
        // Cutting 4 characters drops ".png", e.g. "textures/item/iron_sword.png" gives
        // "iron_sword".
        String fileName = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        // The prefix and suffix forms are loose: "iron" matches "iron_sword", for example.
        return path.contains("/" + itemPath + "/")
                || fileName.equals(itemName)
                || fileName.startsWith(itemName + "_")
                || fileName.endsWith("_" + itemName);
    }

    private static boolean isLookingAtTarget(HitResult hitResult) {
        // Any block or entity hit takes precedence over the held item.
        return hitResult != null && hitResult.getType() != HitResult.Type.MISS;
    }
}
