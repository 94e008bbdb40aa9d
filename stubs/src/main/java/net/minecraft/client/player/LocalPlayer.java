// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** The client's own player. */
public class LocalPlayer extends LivingEntity {
    private final GameProfile profile;

    public LocalPlayer(GameProfile profile) {
        // Built without a level, unlike Minecraft's player.
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")), null);
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
