/*
 * Starts the mod's common entry point on a game folder, runs an integrated server there and
 * connects remote clients played by the test. Nothing advances until tick is called, and each tick
 * runs one server tick, then one client tick per peer in connection order. runUntil repeats ticks
 * until a condition holds or 20 seconds pass, and each Peer is handed that method so its waits
 * drive the same host. Peers record the payloads they receive in an inbox that await takes from.
 */
package com.solvara;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** Plays the host for a test: the mod's start, the integrated server, and remote clients. */
public final class TestHost implements AutoCloseable {
    public final MinecraftServer server;
    private final List<Peer> peers = new ArrayList<>();

    public TestHost(Path gameDir) {
        // The game folder is set before the entry point runs, so the mod's initialisation sees
        // this test's folder.
        FabricLoader.getInstance().setGameDir(gameDir);
        new CombinedResourceLoader().onInitialize();
        server = new MinecraftServer(gameDir);
        server.start();
    }

    /** A remote client: with the mod it receives every payload, without it none. */
    public Peer connect(String name, boolean withMod, boolean operator) {
        Peer peer = Peer.connect(server, name, withMod, operator, this::runUntil);
        peers.add(peer);
        return peer;
    }

    public void tick() {
        server.tickServer();
        for (Peer peer : peers) {
            peer.connection.tickClient();
        }
    }

    public void runUntil(BooleanSupplier condition) {
        // 20_000_000_000 ns is 20 seconds; the condition is checked before each tick, so one that
        // already holds returns without ticking.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            tick();
            Thread.onSpinWait();
        }
    }

    @Override
    public void close() {
        if (server.isRunning()) {
            server.stop();
        }
        // One tick after the stop lets each peer's connection be ticked once more after the server
        // has stopped.
        tick();
    }

    /** A remote client played by the test, on the host's ticks. */
    public static final class Peer implements Connection.ClientEnd {
        public final GameProfile profile;
        /**
         * Copy-on-write, so await can remove the match while looping over the list without a
         * ConcurrentModificationException.
         */
        public final List<CustomPacketPayload> inbox = new CopyOnWriteArrayList<>();
        private final boolean withMod;
        /**
         * Either TestHost.runUntil or GameHost.runUntil, so a wait advances whichever host owns
         * the server.
         */
        private final Consumer<BooleanSupplier> runUntil;
        public Connection connection;

        private Peer(GameProfile profile, boolean withMod, Consumer<BooleanSupplier> runUntil) {
            this.profile = profile;
            this.withMod = withMod;
            this.runUntil = runUntil;
        }

        public static Peer connect(MinecraftServer server, String name, boolean withMod, boolean operator,
                Consumer<BooleanSupplier> runUntil) {
            // A name-based UUID gives the same profile id for the same name on every run; the op
            // is granted before connecting, so the player joins with it.
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
            if (operator) {
                server.getPlayerList().op(profile);
            }
            Peer peer = new Peer(profile, withMod, runUntil);
            peer.connection = Connection.connect(server, profile, peer);
            return peer;
        }

        @Override
        public boolean canReceive(Connection.Phase phase, Identifier id) {
            // Gives the same answer for every phase and channel, so a peer without the mod is
            // reported as able to take none of the mod's payloads.
            return withMod;
        }

        @Override
        public void receive(Connection connection, Connection.Phase phase, CustomPacketPayload payload) {
            inbox.add(payload);
        }

        public void send(CustomPacketPayload payload) {
            connection.sendToServer(connection.clientPhase(), payload);
        }

        /** The next payload of this type, waiting for it. */
        public <T> T await(Class<T> type) {
            // Returns the oldest payload of the type and leaves payloads of other types queued for
            // later awaits.
            runUntil.accept(() -> inbox.stream().anyMatch(type::isInstance));
            for (CustomPacketPayload payload : inbox) {
                if (type.isInstance(payload)) {
                    inbox.remove(payload);
                    return type.cast(payload);
                }
            }
            throw new AssertionError();
        }

        public Component awaitDisconnect() {
            // Waits for the CLOSED phase, then returns the reason the connection recorded.
            runUntil.accept(() -> connection.clientPhase() == Connection.Phase.CLOSED);
            return connection.disconnectReason();
        }
    }
}
