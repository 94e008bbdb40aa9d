// Stand-in for the host's (Fabric API's) interface of the same name: no part of the mod.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payload types of one phase and direction with their codecs. The host encodes and decodes
 * through it, with the game's packet size limits (or the size given to registerLarge).
 */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final int SERVERBOUND_LIMIT = 32767;
    private static final int CLIENTBOUND_LIMIT = 1048576;
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>("clientbound configuration", CLIENTBOUND_LIMIT, FriendlyByteBuf::new);
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>("serverbound configuration", SERVERBOUND_LIMIT, FriendlyByteBuf::new);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY =
            new PayloadTypeRegistry<>("clientbound play", CLIENTBOUND_LIMIT, RegistryFriendlyByteBuf::new);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY =
            new PayloadTypeRegistry<>("serverbound play", SERVERBOUND_LIMIT, RegistryFriendlyByteBuf::new);

    private final String name;
    private final int defaultLimit;
    private final Function<ByteBuf, B> buffers;
    private final Map<Identifier, Registration<B>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name, int defaultLimit, Function<ByteBuf, B> buffers) {
        this.name = name;
        this.defaultLimit = defaultLimit;
        this.buffers = buffers;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        return registerLarge(type, codec, defaultLimit);
    }

    /**
     * In Fabric API a payload registered this way may exceed the game's limit and is split over
     * several packets; here maxPacketSize only raises the cap that encode checks.
     */
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> registerLarge(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxPacketSize) {
        if (types.putIfAbsent(type.id(), new Registration<>(codec, maxPacketSize)) != null) {
            throw new IllegalArgumentException("Packet type " + type + " is already registered for " + name);
        }
        return new CustomPacketPayload.TypeAndCodec<>(type, codec);
    }

    /** Host side: the payload's bytes as the sender puts them on the wire. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        Registration<B> registration = registration(payload.type().id());
        B buffer = buffers.apply(Unpooled.buffer());
        ((StreamCodec<? super B, CustomPacketPayload>) registration.codec()).encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        // An oversized payload throws after it has been fully encoded, instead of being split as
        // Fabric API does for large payloads.
        if (bytes.length > registration.maxPacketSize()) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " may not be larger than "
                    + registration.maxPacketSize() + " bytes (was " + bytes.length + ")");
        }
        return bytes;
    }

    /** Host side: the receiver's payload; a malformed one throws. */
    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        B buffer = buffers.apply(Unpooled.wrappedBuffer(bytes));
        CustomPacketPayload payload = registration(id).codec().decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected, found "
                    + buffer.readableBytes() + " bytes extra");
        }
        return payload;
    }

    private Registration<B> registration(Identifier id) {
        Registration<B> registration = types.get(id);
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for " + name);
        }
        return registration;
    }

    private record Registration<B>(StreamCodec<? super B, ? extends CustomPacketPayload> codec, int maxPacketSize) {
    }
}
