package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.solvara.GameHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldPickTest {
    @TempDir
    Path gameDir;

    @Test
    void pickedBlockReopensTheListOnItsTextures() throws Exception {
        TexturePacks.write(gameDir);
        try (GameHost host = new GameHost(gameDir)) {
            // The host's world: a dirt block in view, drawn with the dirt sprite.
            BlockState dirt = BuiltInRegistries.BLOCK.register(Identifier.parse("minecraft:dirt"), new Block(RenderShape.MODEL)).defaultBlockState();
            BlockPos pos = new BlockPos(0, 64, 0);
            TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(Identifier.parse("minecraft:block/dirt"), 16, 16), 16, 16, 0, 0) { };
            BakedQuad quad = new BakedQuad(null, null, null, null, 0, 0, 0, 0, new BakedQuad.MaterialInfo(sprite));
            host.minecraft.getModelManager().getBlockStateModelSet().register(dirt, (random, parts) -> parts.add(side -> List.of(quad)));
            host.minecraft.level = new ClientLevel();
            host.minecraft.level.setBlockAndUpdate(pos, dirt);
            host.minecraft.player = new LocalPlayer(new GameProfile(UUID.randomUUID(), "Player"));
            host.minecraft.hitResult = new BlockHitResult(pos);

            TexturePacks.open(host);
            host.clickKey("combinedresourceloader.combined.pick");
            assertNull(host.screen());
            host.minecraft.options.keyUse.click();
            host.tick();

            assertInstanceOf(CombinedResourceScreen.class, host.screen());
            assertEquals(1, TexturePacks.rows(host).size());
            assertTrue(host.texts().contains(TexturePacks.DIRT));
        }
    }
}
