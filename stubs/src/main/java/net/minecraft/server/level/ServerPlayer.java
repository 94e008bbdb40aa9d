// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;

/** A joined player: its profile, its connection and the permissions its operator level gives. */
public class ServerPlayer {
    private final MinecraftServer server;
    private final GameProfile profile;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public PermissionSet permissions() {
        int level = server.getPlayerList().isOp(profile) ? 4 : 0;
        return permission -> level >= permission.level();
    }
}
