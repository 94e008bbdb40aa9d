// Stand-in for the host's (Minecraft's) class of the same name: no part of the mod.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** The joined players and the operators. */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public void op(GameProfile profile) {
        // Only records the id; the game also saves ops and resends permissions.
        operators.add(profile.id());
    }

    public void deop(GameProfile profile) {
        operators.remove(profile.id());
    }

    public boolean isOp(GameProfile profile) {
        return operators.contains(profile.id());
    }

    /** Host side: a player enters or leaves play. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
