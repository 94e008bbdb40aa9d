/*
 * Turns the block under the crosshair into a TextureSelectionResult by reading its state from the
 * level and collecting the texture resource ids of its baked model. capture resolves the hit and
 * hands the state and a position seed to texturesFor. texturesFor gathers the model's parts for
 * that seed and walks the quads without a cull face, then the quads of each direction. Each quad's
 * sprite name is mapped to a texture path through spriteToTextureResourceId.
 */
package com.solvara.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The block counterpart to {@link EntityTextureLookup}: the textures of the block in view.
 */
public final class BlockTextureLookup {

    private BlockTextureLookup() {
    }

    /**
     * Returns the block under the crosshair, or {@code null} when no block is being looked at.
     */
    public static TextureSelectionResult capture(Minecraft client) {
        // Returns null when there is no world or the hit is not a block hit, and also for a block
        // hit whose type is not BLOCK, which is how a miss is reported.
        if (client == null || client.level == null || !(client.hitResult instanceof BlockHitResult blockHit)
                || blockHit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockState state = client.level.getBlockState(blockHit.getBlockPos());
        // The seed comes from the block position, so a model with random variants yields the same
        // parts for the same position on each call.
        return new TextureSelectionResult(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                state.getBlock().getName().getString(),
                texturesFor(client, state, state.getSeed(blockHit.getBlockPos())),
                TextureSelectionResult.TargetKind.BLOCK
        );
    }

    /**
     * The texture resource ids of every quad of the state's model, in model order.
     */
    public static LinkedHashSet<String> texturesFor(Minecraft client, BlockState state, long seed) {
        // The set drops sprites shared by several faces and keeps first-seen order; a block
        // textured with one sprite on all six faces yields a single entry.
        LinkedHashSet<String> textures = new LinkedHashSet<>();
        BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(state);
        // A state with no model gives an empty set rather than null, so callers can iterate
        // without a check.
        if (model == null) {
            return textures;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        // The seeded RandomSource decides which weighted variants are added to parts.
        model.collectParts(RandomSource.create(seed), parts);
        for (BlockStateModelPart part : parts) {
            // A null direction asks for the quads not tied to a cull face; the loop below adds
            // each face direction's quads.
            addSprites(textures, part.getQuads(null));
            for (Direction direction : Direction.values()) {
                addSprites(textures, part.getQuads(direction));
            }
        }
        return textures;
    }

    private static void addSprites(LinkedHashSet<String> textures, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            textures.add(spriteToTextureResourceId(quad.materialInfo().sprite().contents().name()));
        }
    }

    /**
     * A sprite name such as "minecraft:block/stone" as its texture resource id,
     * "minecraft:textures/block/stone.png".
     */
    public static String spriteToTextureResourceId(Identifier spriteName) {
        return spriteName.getNamespace() + ":textures/" + spriteName.getPath() + ".png";
    }
}
