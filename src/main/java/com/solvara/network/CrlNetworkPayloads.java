/*
 * Defines the wire format for a set of custom Minecraft network messages. Each nested record is
 * one payload with a type id, a stream codec built from a private write and a static read, and a
 * compact constructor that enforces size and shape limits. register() installs these codecs in the
 * Fabric payload registries for the configuration and play phases, and it has to run before any of
 * these payloads are sent or received. Every record's read method ends by calling that record's
 * constructor, so decoded data passes the same checks as data built locally. Shared static helpers
 * encode UUIDs, bounded byte arrays, deduplicated string lists and image-pack archives.
 */
package com.solvara.network;

import com.solvara.resource.ResourcePackUrl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Limits are checked in the units their names suggest: BYTES limits against array lengths, LENGTH
 * limits against Java string length in chars, and COUNT or PACKS limits against list sizes.
 */
public final class CrlNetworkPayloads {
    public static final int PROTOCOL_VERSION = 9;
    public static final int MAX_PACK_COUNT = 64;
    public static final int MAX_PATCH_COUNT = 65;
    public static final int MAX_ID_LENGTH = 96;
    public static final int MAX_TITLE_LENGTH = 256;
    public static final int MAX_MESSAGE_LENGTH = 512;
    public static final int SHA256_LENGTH = 64;
    /**
     * Upper bound on BlobChunk.totalSize for SERVER_PACK transfers; 128 MiB is 134217728 bytes,
     * which still fits in an int.
     */
    public static final int MAX_PACK_BYTES = 128 * 1024 * 1024;
    /**
     * Bound on BlobChunk.totalSize for every other transfer kind, and on the raw data of a
     * PublishPatch.
     */
    public static final int MAX_PATCH_BYTES = 32 * 1024 * 1024;
    public static final int MAX_UPLOAD_PACKS = 8;
    /**
     * Total archive bytes allowed across all packs of one SubmitImagePacks or SuggestionDetails
     * payload; also the default maxBytes of UploadPolicy.
     */
    public static final int MAX_UPLOAD_BYTES = 64 * 1024 * 1024;
    /**
     * Needs a long literal: 10 × 1024³ is 10737418240, which is past Integer.MAX_VALUE
     * (2147483647) and would overflow in int arithmetic.
     */
    public static final long MAX_UPLOAD_POLICY_BYTES = 10L * 1024 * 1024 * 1024;
    public static final int MAX_UPLOAD_TEXTURES = 4096;
    /**
     * Lower bound for UploadPolicy.maxBytes; a policy below 1 MiB is rejected by its constructor.
     */
    public static final int MIN_UPLOAD_BYTES = 1024 * 1024;
    public static final int MAX_SUGGESTION_PLAYERS = 1024;

    /**
     * Largest data array a single BlobChunk may carry; a pack at MAX_PACK_BYTES takes 131072 KiB /
     * 32 KiB = 4096 chunks.
     */
    public static final int BLOB_CHUNK_BYTES = 32 * 1024;
    /**
     * Read and written only inside the synchronized register method, so the class lock guards it.
     */
    private static boolean registered;

    private CrlNetworkPayloads() {
    }

    /**
     * Idempotent: later calls return at once, so the registry never receives the same type twice.
     * The flag is set before the first registration, so if a call below throws, later calls return
     * without retrying.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        // The types registered for both configuration and play (ServerState, PackSelection,
        // BlobRequest, BlobChunk, ActionResult) have codecs over plain FriendlyByteBuf, which the
        // configuration registries accept; the play-only types use RegistryFriendlyByteBuf codecs.
        PayloadTypeRegistry.clientboundConfiguration().register(ServerState.TYPE, ServerState.CODEC);
        PayloadTypeRegistry.serverboundConfiguration()
                .register(PackSelection.TYPE, PackSelection.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(BlobRequest.TYPE, BlobRequest.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(BlobChunk.TYPE, BlobChunk.CODEC);
        PayloadTypeRegistry.clientboundConfiguration().register(ActionResult.TYPE, ActionResult.CODEC);

        // A registration covers only one phase and direction, so the shared types are registered
        // again here for play.
        PayloadTypeRegistry.clientboundPlay().register(ServerState.TYPE, ServerState.CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(PackSelection.TYPE, PackSelection.CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(SetRequiredPacks.TYPE, SetRequiredPacks.CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(RequestRefresh.TYPE, RequestRefresh.CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(SetSuggestionsEnabled.TYPE, SetSuggestionsEnabled.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetRestrictPacks.TYPE, SetRestrictPacks.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetUploadPolicy.TYPE, SetUploadPolicy.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetSuggestionAccess.TYPE, SetSuggestionAccess.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DeleteServerPacks.TYPE, DeleteServerPacks.CODEC);
        PayloadTypeRegistry.serverboundPlay()
                .register(RegisterServerPackUrl.TYPE, RegisterServerPackUrl.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SetServerPackSource.TYPE, SetServerPackSource.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SuggestionCommand.TYPE, SuggestionCommand.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlobRequest.TYPE, BlobRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BlobChunk.TYPE, BlobChunk.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PatchSet.TYPE, PatchSet.CODEC);
        // registerLarge raises the size cap for payloads that carry whole archives. The extra 1024
        // bytes cover the fields written before the patch data: up to 96 chars of scope id (at
        // most 288 UTF-8 bytes plus a prefix), 64 hash chars plus a prefix, and a 4-byte length
        // varint.
        PayloadTypeRegistry.serverboundPlay()
                .registerLarge(PublishPatch.TYPE, PublishPatch.CODEC, MAX_PATCH_BYTES + 1024);
        // The cap is the 64 MiB archive budget plus 4096 bytes for the purpose byte, the pack
        // count, and each pack's title, flag and length prefix.
        PayloadTypeRegistry.serverboundPlay()
                .registerLarge(SubmitImagePacks.TYPE, SubmitImagePacks.CODEC,
                        MAX_UPLOAD_BYTES + 4096);
        PayloadTypeRegistry.clientboundPlay().register(SuggestionState.TYPE, SuggestionState.CODEC);
        // Uses the same cap as uploads because it carries the same image-pack encoding, plus a
        // player id and name.
        PayloadTypeRegistry.clientboundPlay()
                .registerLarge(SuggestionDetails.TYPE, SuggestionDetails.CODEC, MAX_UPLOAD_BYTES + 4096);
        PayloadTypeRegistry.clientboundPlay().register(ActionResult.TYPE, ActionResult.CODEC);
    }

    /**
     * Accepts exactly 64 characters of lowercase hex. An uppercase digit such as 'A' fails here,
     * which is why the record constructors lowercase the hash with Locale.ROOT before calling
     * this. A null argument throws NullPointerException from length().
     */
    public static void validateHash(String sha256) {
        if (sha256.length() != SHA256_LENGTH) {
            throw new IllegalArgumentException("Invalid SHA-256 length");
        }
        for (int index = 0; index < sha256.length(); index++) {
            char character = sha256.charAt(index);
            boolean digit = character >= '0' && character <= '9';
            boolean lowercaseHex = character >= 'a' && character <= 'f';
            if (!digit && !lowercaseHex) {
                throw new IllegalArgumentException("Invalid SHA-256 value");
            }
        }
    }

    /**
     * Puts every payload id under one shared namespace, so only the path tells payloads apart;
     * each path passed here must be unique.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("combinedresourceloader", path);
    }

    /**
     * Sent as its ordinal in one byte, so the order of the constants is part of the wire format.
     * Both ends must share the same order, and inserting or reordering constants changes the
     * meaning of bytes already in use.
     */
    public enum SuggestionAction {
        INSPECT,
        UPLOAD,
        DELETE,
        REVERT;

        /**
         * readUnsignedByte yields 0..255, so only the upper check can fire for decoded input. For
         * example, 2 maps to DELETE and 4 throws.
         */
        private static SuggestionAction byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                throw new IllegalArgumentException("Unknown suggestion action");
            }
            return values()[ordinal];
        }
    }

    /**
     * Also sent as a one-byte ordinal, with the same ordering rule as SuggestionAction.
     */
    public enum UploadPurpose {
        ADMIN_UPLOAD,
        SUGGESTION;

        private static UploadPurpose byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                throw new IllegalArgumentException("Unknown upload purpose");
            }
            return values()[ordinal];
        }
    }

    /**
     * One uploaded archive with its title and a whole-pack flag. The array is copied on the way in
     * and again on every archive() call, so neither the builder nor a reader can change the stored
     * bytes.
     */
    public record ImagePackUpload(String title, boolean wholePack, byte[] archive) {
        public ImagePackUpload {
            title = Objects.requireNonNull(title, "title");
            archive = Objects.requireNonNull(archive, "archive").clone();
            // Titles must be non-blank and at most 256 chars, and archives must hold between 1
            // byte and 64 MiB. The per-pack cap equals the total cap, so validateImagePacks still
            // has to check the sum.
            if (title.isBlank() || title.length() > MAX_TITLE_LENGTH
                    || archive.length == 0 || archive.length > MAX_UPLOAD_BYTES) {
                throw new IllegalArgumentException("Invalid image-pack upload");
            }
        }

        @Override
        public byte[] archive() {
            return archive.clone();
        }
    }

    /**
     * Upload limits carried inside other payloads. The constructor keeps maxTextures in 1..4096
     * and maxBytes in 1 MiB..10 GiB. Because read goes through it, an out-of-range policy on the
     * wire throws instead of being accepted.
     */
    public record UploadPolicy(
            int maxTextures,
            long maxBytes,
            boolean allowWholePacks
    ) {
        /**
         * MAX_UPLOAD_BYTES widens to the long 67108864, which lies inside the allowed byte range,
         * so building this constant cannot throw.
         */
        public static final UploadPolicy DEFAULT =
                new UploadPolicy(MAX_UPLOAD_TEXTURES, MAX_UPLOAD_BYTES, false);

        public UploadPolicy {
            if (maxTextures < 1 || maxTextures > MAX_UPLOAD_TEXTURES
                    || maxBytes < MIN_UPLOAD_BYTES || maxBytes > MAX_UPLOAD_POLICY_BYTES) {
                throw new IllegalArgumentException("Invalid upload policy");
            }
        }

        /**
         * Wire order is varint, varlong, boolean. read consumes the fields in the same order
         * because Java evaluates constructor arguments left to right.
         */
        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(maxTextures);
            buffer.writeVarLong(maxBytes);
            buffer.writeBoolean(allowWholePacks);
        }

        private static UploadPolicy read(FriendlyByteBuf buffer) {
            return new UploadPolicy(buffer.readVarInt(), buffer.readVarLong(), buffer.readBoolean());
        }
    }

    /**
     * One entry in the list of players with suggestion access; the name must be non-blank and at
     * most 256 chars.
     */
    public record SuggestionPlayer(UUID playerId, String playerName, boolean allowed) {
        public SuggestionPlayer {
            playerId = Objects.requireNonNull(playerId, "playerId");
            playerName = Objects.requireNonNull(playerName, "playerName");
            if (playerName.isBlank() || playerName.length() > MAX_TITLE_LENGTH) {
                throw new IllegalArgumentException("Invalid suggestion player");
            }
        }

        /**
         * Writes 16 UUID bytes, then the name, then the allowed flag, matching the argument order
         * in read.
         */
        private void write(FriendlyByteBuf buffer) {
            writeUuid(buffer, playerId);
            buffer.writeUtf(playerName, MAX_TITLE_LENGTH);
            buffer.writeBoolean(allowed);
        }

        private static SuggestionPlayer read(FriendlyByteBuf buffer) {
            return new SuggestionPlayer(readUuid(buffer), buffer.readUtf(MAX_TITLE_LENGTH),
                    buffer.readBoolean());
        }
    }

    /**
     * Unlike SuggestionPlayer, an empty player name passes here; only the titles are checked for
     * blankness. List.copyOf makes the title list immutable and throws on a null title.
     */
    public record SuggestionSummary(UUID playerId, String playerName, List<String> packTitles) {
        public SuggestionSummary {
            playerId = Objects.requireNonNull(playerId, "playerId");
            playerName = Objects.requireNonNull(playerName, "playerName");
            packTitles = List.copyOf(Objects.requireNonNull(packTitles, "packTitles"));
            if (playerName.length() > MAX_TITLE_LENGTH
                    || packTitles.size() > MAX_UPLOAD_PACKS
                    || packTitles.stream().anyMatch(title -> title.isBlank()
                    || title.length() > MAX_TITLE_LENGTH)) {
                throw new IllegalArgumentException("Invalid suggestion summary");
            }
        }

        private void write(FriendlyByteBuf buffer) {
            writeUuid(buffer, playerId);
            buffer.writeUtf(playerName, MAX_TITLE_LENGTH);
            // The count prefix comes first, then that many titles; read relies on this prefix to
            // know how many strings follow.
            buffer.writeVarInt(packTitles.size());
            for (String title : packTitles) {
                buffer.writeUtf(title, MAX_TITLE_LENGTH);
            }
        }

        private static SuggestionSummary read(FriendlyByteBuf buffer) {
            UUID playerId = readUuid(buffer);
            String playerName = buffer.readUtf(MAX_TITLE_LENGTH);
            int count = buffer.readVarInt();
            // The count is checked before the list is allocated, so a varint such as 1000000 never
            // sizes an ArrayList. Negative values from a malformed varint are rejected as well.
            if (count < 0 || count > MAX_UPLOAD_PACKS) {
                throw new IllegalArgumentException("Too many suggested packs");
            }
            List<String> titles = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                titles.add(buffer.readUtf(MAX_TITLE_LENGTH));
            }
            return new SuggestionSummary(playerId, playerName, titles);
        }
    }

    /**
     * Encodes a UUID as two longs, most significant half first; readUuid reads them back in the
     * same order.
     */
    private static void writeUuid(FriendlyByteBuf buffer, UUID playerId) {
        buffer.writeLong(playerId.getMostSignificantBits());
        buffer.writeLong(playerId.getLeastSignificantBits());
    }

    private static UUID readUuid(FriendlyByteBuf buffer) {
        return new UUID(buffer.readLong(), buffer.readLong());
    }

    /**
     * For each pack, writes the title, the whole-pack flag, then the archive with a varint length
     * prefix. Each archive is checked here only against the full 64 MiB, because the sum was
     * already bounded when the record was built.
     */
    private static void writeImagePacks(FriendlyByteBuf buffer, List<ImagePackUpload> packs) {
        buffer.writeVarInt(packs.size());
        for (ImagePackUpload pack : packs) {
            buffer.writeUtf(pack.title(), MAX_TITLE_LENGTH);
            buffer.writeBoolean(pack.wholePack());
            writeBytes(buffer, pack.archive(), MAX_UPLOAD_BYTES);
        }
    }

    /**
     * remainingBytes shrinks by each archive read, so the limit passed to readBytes enforces the
     * total before any array is allocated. For example, after a 40 MiB first archive the second
     * may be at most 24 MiB, and a 30 MiB length prefix throws before the 30 MiB array is created.
     */
    private static List<ImagePackUpload> readImagePacks(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_UPLOAD_PACKS) {
            throw new IllegalArgumentException("Too many image packs");
        }
        List<ImagePackUpload> packs = new ArrayList<>(count);
        int remainingBytes = MAX_UPLOAD_BYTES;
        for (int index = 0; index < count; index++) {
            String title = buffer.readUtf(MAX_TITLE_LENGTH);
            boolean wholePack = buffer.readBoolean();
            byte[] archive = readBytes(buffer, remainingBytes);
            remainingBytes -= archive.length;
            packs.add(new ImagePackUpload(title, wholePack, archive));
        }
        // A count of 0 passes the loop but fails here. This call also re-checks the total in long
        // arithmetic.
        validateImagePacks(packs);
        return List.copyOf(packs);
    }

    /**
     * Requires 1 to 8 packs. The running total is a long and is checked after each addition, so
     * the method throws at the first pack that pushes the sum past 64 MiB.
     */
    private static void validateImagePacks(List<ImagePackUpload> packs) {
        if (packs.isEmpty() || packs.size() > MAX_UPLOAD_PACKS) {
            throw new IllegalArgumentException("Invalid image-pack count");
        }
        long total = 0L;
        for (ImagePackUpload pack : packs) {
            total += pack.archive().length;
            if (total > MAX_UPLOAD_BYTES) {
                throw new IllegalArgumentException("Image packs exceed the upload size limit");
            }
        }
    }

    /**
     * Checks the size before writing the count, so an over-long list throws without writing
     * anything. Values are written as given; blanks and duplicates are removed only on the read
     * side or in the record constructors.
     */
    private static void writeStringList(FriendlyByteBuf buffer, List<String> values, int maximumCount) {
        if (values.size() > maximumCount) {
            throw new IllegalArgumentException("Too many CRL ids");
        }
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value, MAX_ID_LENGTH);
        }
    }

    /**
     * Reads exactly count strings so the buffer position stays correct, but drops blank values and
     * repeats while keeping first-seen order. For example, a, blank, a, b decodes to [a, b], so
     * the returned list can be shorter than count.
     */
    private static List<String> readStringList(FriendlyByteBuf buffer, int maximumCount) {
        int count = buffer.readVarInt();
        if (count < 0 || count > maximumCount) {
            throw new IllegalArgumentException("Too many CRL ids");
        }
        Set<String> values = new LinkedHashSet<>();
        for (int index = 0; index < count; index++) {
            String value = buffer.readUtf(MAX_ID_LENGTH);
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return List.copyOf(values);
    }

    /**
     * The length is validated before the array is allocated, so a bad prefix cannot cause an
     * allocation larger than maximumBytes. If fewer bytes remain in the buffer, Netty's readBytes
     * throws.
     */
    private static byte[] readBytes(FriendlyByteBuf buffer, int maximumBytes) {
        int length = buffer.readVarInt();
        if (length < 0 || length > maximumBytes) {
            throw new IllegalArgumentException("CRL transfer exceeds its size limit");
        }
        byte[] data = new byte[length];
        buffer.readBytes(data);
        return data;
    }

    /**
     * Mirrors readBytes: a varint length, then the raw bytes. The limit is checked first, so
     * nothing is written for an oversized array.
     */
    private static void writeBytes(FriendlyByteBuf buffer, byte[] data, int maximumBytes) {
        if (data.length > maximumBytes) {
            throw new IllegalArgumentException("CRL transfer exceeds its size limit");
        }
        buffer.writeVarInt(data.length);
        buffer.writeBytes(data);
    }

    /**
     * Server-to-client snapshot of the server pack list plus two flags. Wire order is protocol
     * version, pack count, packs, canManage, restrictPacks.
     */
    public record ServerState(
            int protocolVersion,
            List<ServerPackInfo> packs,
            boolean canManage,
            boolean restrictPacks)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerState> TYPE =
                new CustomPacketPayload.Type<>(id("server_state"));
        public static final StreamCodec<FriendlyByteBuf, ServerState> CODEC =
                StreamCodec.ofMember(ServerState::write, ServerState::read);

        public ServerState {
            // The list is copied so later changes to the caller's list do not reach the payload.
            // The 64-pack limit applies to locally built states as well as decoded ones.
            packs = List.copyOf(Objects.requireNonNull(packs, "packs"));
            if (packs.size() > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Too many server resource packs");
            }
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(protocolVersion);
            buffer.writeVarInt(packs.size());
            // Each ServerPackInfo writes itself; read calls ServerPackInfo.read at the same
            // position in the stream.
            packs.forEach(pack -> pack.write(buffer));
            buffer.writeBoolean(canManage);
            buffer.writeBoolean(restrictPacks);
        }

        private static ServerState read(FriendlyByteBuf buffer) {
            int version = buffer.readVarInt();
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Too many server resource packs");
            }
            List<ServerPackInfo> packs = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                packs.add(ServerPackInfo.read(buffer));
            }
            // The two readBoolean calls run left to right, so the first fills canManage and the
            // second restrictPacks, matching write.
            return new ServerState(version, packs, buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Pack ids chosen by the client. The constructor removes duplicates through a LinkedHashSet,
     * keeping first-seen order, before the 64 limit is checked, so 70 ids with 10 repeats become
     * 60 and pass. A null id makes List.copyOf throw.
     */
    public record PackSelection(List<String> selectedPackIds) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PackSelection> TYPE =
                new CustomPacketPayload.Type<>(id("pack_selection"));
        public static final StreamCodec<FriendlyByteBuf, PackSelection> CODEC =
                StreamCodec.ofMember(PackSelection::write, PackSelection::read);

        public PackSelection {
            selectedPackIds = List.copyOf(new LinkedHashSet<>(
                    Objects.requireNonNull(selectedPackIds, "selectedPackIds")));
            if (selectedPackIds.size() > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Too many selected server packs");
            }
        }

        private void write(FriendlyByteBuf buffer) {
            writeStringList(buffer, selectedPackIds, MAX_PACK_COUNT);
        }

        private static PackSelection read(FriendlyByteBuf buffer) {
            return new PackSelection(readStringList(buffer, MAX_PACK_COUNT));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same deduplication and 64-id limit as PackSelection, but play-phase only, so the codec works
     * on RegistryFriendlyByteBuf.
     */
    public record SetRequiredPacks(List<String> requiredPackIds) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetRequiredPacks> TYPE =
                new CustomPacketPayload.Type<>(id("set_required_packs"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetRequiredPacks> CODEC =
                StreamCodec.ofMember(SetRequiredPacks::write, SetRequiredPacks::read);

        public SetRequiredPacks {
            requiredPackIds = List.copyOf(new LinkedHashSet<>(
                    Objects.requireNonNull(requiredPackIds, "requiredPackIds")));
            if (requiredPackIds.size() > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Too many required server packs");
            }
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            writeStringList(buffer, requiredPackIds, MAX_PACK_COUNT);
        }

        private static SetRequiredPacks read(RegistryFriendlyByteBuf buffer) {
            return new SetRequiredPacks(readStringList(buffer, MAX_PACK_COUNT));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The scope id is bounded only to 96 chars; an empty string is accepted.
     */
    public record RequestRefresh(String scopePackId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestRefresh> TYPE =
                new CustomPacketPayload.Type<>(id("request_refresh"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestRefresh> CODEC =
                StreamCodec.ofMember(RequestRefresh::write, RequestRefresh::read);

        public RequestRefresh {
            scopePackId = Objects.requireNonNull(scopePackId, "scopePackId");
            if (scopePackId.length() > MAX_ID_LENGTH) {
                throw new IllegalArgumentException("Refresh target is too long");
            }
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(scopePackId, MAX_ID_LENGTH);
        }

        private static RequestRefresh read(RegistryFriendlyByteBuf buffer) {
            return new RequestRefresh(buffer.readUtf(MAX_ID_LENGTH));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One boolean on the wire, with no constructor checks.
     */
    public record SetRestrictPacks(boolean restricted) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetRestrictPacks> TYPE =
                new CustomPacketPayload.Type<>(id("set_restrict_packs"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetRestrictPacks> CODEC =
                StreamCodec.ofMember(SetRestrictPacks::write, SetRestrictPacks::read);

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(restricted);
        }

        private static SetRestrictPacks read(RegistryFriendlyByteBuf buffer) {
            return new SetRestrictPacks(buffer.readBoolean());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same single-boolean layout as SetRestrictPacks.
     */
    public record SetSuggestionsEnabled(boolean enabled) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetSuggestionsEnabled> TYPE =
                new CustomPacketPayload.Type<>(id("set_suggestions_enabled"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetSuggestionsEnabled> CODEC =
                StreamCodec.ofMember(SetSuggestionsEnabled::write, SetSuggestionsEnabled::read);

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(enabled);
        }

        private static SetSuggestionsEnabled read(RegistryFriendlyByteBuf buffer) {
            return new SetSuggestionsEnabled(buffer.readBoolean());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wraps an UploadPolicy; the policy's own constructor validates the ranges when read builds
     * it.
     */
    public record SetUploadPolicy(UploadPolicy policy) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetUploadPolicy> TYPE =
                new CustomPacketPayload.Type<>(id("set_upload_policy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetUploadPolicy> CODEC =
                StreamCodec.ofMember(SetUploadPolicy::write, SetUploadPolicy::read);

        public SetUploadPolicy {
            policy = Objects.requireNonNull(policy, "policy");
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            policy.write(buffer);
        }

        private static SetUploadPolicy read(RegistryFriendlyByteBuf buffer) {
            return new SetUploadPolicy(UploadPolicy.read(buffer));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire layout is 16 UUID bytes followed by the allowed flag.
     */
    public record SetSuggestionAccess(UUID playerId, boolean allowed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetSuggestionAccess> TYPE =
                new CustomPacketPayload.Type<>(id("set_suggestion_access"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetSuggestionAccess> CODEC =
                StreamCodec.ofMember(SetSuggestionAccess::write, SetSuggestionAccess::read);

        public SetSuggestionAccess {
            playerId = Objects.requireNonNull(playerId, "playerId");
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            writeUuid(buffer, playerId);
            buffer.writeBoolean(allowed);
        }

        private static SetSuggestionAccess read(RegistryFriendlyByteBuf buffer) {
            return new SetSuggestionAccess(readUuid(buffer), buffer.readBoolean());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Deduplicated like PackSelection, but an empty list is rejected. Since readStringList drops
     * blank ids, a message whose ids are all blank decodes to an empty list and throws here.
     */
    public record DeleteServerPacks(List<String> packIds) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DeleteServerPacks> TYPE =
                new CustomPacketPayload.Type<>(id("delete_server_packs"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteServerPacks> CODEC =
                StreamCodec.ofMember(DeleteServerPacks::write, DeleteServerPacks::read);

        public DeleteServerPacks {
            packIds = List.copyOf(new LinkedHashSet<>(
                    Objects.requireNonNull(packIds, "packIds")));
            if (packIds.isEmpty() || packIds.size() > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Invalid server-pack deletion count");
            }
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            writeStringList(buffer, packIds, MAX_PACK_COUNT);
        }

        private static DeleteServerPacks read(RegistryFriendlyByteBuf buffer) {
            return new DeleteServerPacks(readStringList(buffer, MAX_PACK_COUNT));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RegisterServerPackUrl(String url) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RegisterServerPackUrl> TYPE =
                new CustomPacketPayload.Type<>(id("register_server_pack_url"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RegisterServerPackUrl> CODEC =
                StreamCodec.ofMember(RegisterServerPackUrl::write, RegisterServerPackUrl::read);

        /**
         * The URL is trimmed before ResourcePackUrl.parse sees it, and the trimmed string is what
         * the record stores. The value parse returns is discarded.
         */
        public RegisterServerPackUrl {
            url = Objects.requireNonNull(url, "url").trim();
            ResourcePackUrl.parse(url);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            // 2048 chars is the wire limit on both sides. The constructor has no length check of
            // its own, so a longer URL fails only when writeUtf encodes it.
            buffer.writeUtf(url, 2048);
        }

        private static RegisterServerPackUrl read(RegistryFriendlyByteBuf buffer) {
            return new RegisterServerPackUrl(buffer.readUtf(2048));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Names one non-blank pack id of at most 96 chars together with a useUrl flag.
     */
    public record SetServerPackSource(String packId, boolean useUrl)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetServerPackSource> TYPE =
                new CustomPacketPayload.Type<>(id("set_server_pack_source"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetServerPackSource> CODEC =
                StreamCodec.ofMember(SetServerPackSource::write, SetServerPackSource::read);

        public SetServerPackSource {
            packId = Objects.requireNonNull(packId, "packId");
            if (packId.isBlank() || packId.length() > MAX_ID_LENGTH) {
                throw new IllegalArgumentException("Invalid server pack id");
            }
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(packId, MAX_ID_LENGTH);
            buffer.writeBoolean(useUrl);
        }

        private static SetServerPackSource read(RegistryFriendlyByteBuf buffer) {
            return new SetServerPackSource(buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readBoolean());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client upload of 1 to 8 image packs. The constructor copies the list and runs
     * validateImagePacks, so payloads built locally get the same count and total-size checks as
     * decoded ones.
     */
    public record SubmitImagePacks(UploadPurpose purpose, List<ImagePackUpload> packs)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitImagePacks> TYPE =
                new CustomPacketPayload.Type<>(id("submit_image_packs"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitImagePacks> CODEC =
                StreamCodec.ofMember(SubmitImagePacks::write, SubmitImagePacks::read);

        public SubmitImagePacks {
            purpose = Objects.requireNonNull(purpose, "purpose");
            packs = List.copyOf(Objects.requireNonNull(packs, "packs"));
            CrlNetworkPayloads.validateImagePacks(packs);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            // The purpose goes first as one byte, so read can decode it before the pack list.
            buffer.writeByte(this.purpose.ordinal());
            CrlNetworkPayloads.writeImagePacks(buffer, this.packs);
        }

        private static SubmitImagePacks read(RegistryFriendlyByteBuf buffer) {
            return new SubmitImagePacks(UploadPurpose.byOrdinal(buffer.readUnsignedByte()),
                    CrlNetworkPayloads.readImagePacks(buffer));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire layout is the action as one ordinal byte followed by 16 UUID bytes for the player.
     */
    public record SuggestionCommand(
            SuggestionAction action, UUID playerId)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SuggestionCommand> TYPE =
                new CustomPacketPayload.Type<>(id("suggestion_command"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SuggestionCommand> CODEC =
                StreamCodec.ofMember(SuggestionCommand::write, SuggestionCommand::read);

        public SuggestionCommand {
            action = Objects.requireNonNull(action, "action");
            playerId = Objects.requireNonNull(playerId, "playerId");
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeByte(action.ordinal());
            writeUuid(buffer, playerId);
        }

        private static SuggestionCommand read(RegistryFriendlyByteBuf buffer) {
            return new SuggestionCommand(
                    SuggestionAction.byOrdinal(buffer.readUnsignedByte()),
                    readUuid(buffer));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Suggestion-feature state sent to a client: two flags, the upload policy, up to 64 suggestion
     * summaries and up to 1024 players, written in that order.
     */
    public record SuggestionState(
            boolean enabled,
            boolean maySuggest,
            UploadPolicy uploadPolicy,
            List<SuggestionSummary> suggestions,
            List<SuggestionPlayer> players)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SuggestionState> TYPE =
                new CustomPacketPayload.Type<>(id("suggestion_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SuggestionState> CODEC =
                StreamCodec.ofMember(SuggestionState::write, SuggestionState::read);

        public SuggestionState {
            uploadPolicy = Objects.requireNonNull(uploadPolicy, "uploadPolicy");
            suggestions = List.copyOf(Objects.requireNonNull(suggestions, "suggestions"));
            players = List.copyOf(Objects.requireNonNull(players, "players"));
            if (suggestions.size() > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Too many pack suggestions");
            }
            if (players.size() > MAX_SUGGESTION_PLAYERS) {
                throw new IllegalArgumentException("Too many suggestion players");
            }
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeBoolean(enabled);
            buffer.writeBoolean(maySuggest);
            uploadPolicy.write(buffer);
            // Each list is prefixed with its own count, and read bounds both counts before
            // allocating either list.
            buffer.writeVarInt(suggestions.size());
            for (SuggestionSummary suggestion : suggestions) {
                suggestion.write(buffer);
            }
            buffer.writeVarInt(players.size());
            for (SuggestionPlayer player : players) {
                player.write(buffer);
            }
        }

        private static SuggestionState read(RegistryFriendlyByteBuf buffer) {
            boolean enabled = buffer.readBoolean();
            boolean maySuggest = buffer.readBoolean();
            UploadPolicy uploadPolicy = UploadPolicy.read(buffer);
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_PACK_COUNT) {
                throw new IllegalArgumentException("Too many pack suggestions");
            }
            List<SuggestionSummary> suggestions = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                suggestions.add(SuggestionSummary.read(buffer));
            }
            int playerCount = buffer.readVarInt();
            if (playerCount < 0 || playerCount > MAX_SUGGESTION_PLAYERS) {
                throw new IllegalArgumentException("Too many suggestion players");
            }
            List<SuggestionPlayer> players = new ArrayList<>(playerCount);
            for (int index = 0; index < playerCount; index++) {
                players.add(SuggestionPlayer.read(buffer));
            }
            return new SuggestionState(enabled, maySuggest, uploadPolicy, suggestions, players);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries one player's submitted archives in full, reusing the image-pack encoding and checks
     * of SubmitImagePacks. The player name may be empty but is limited to 256 chars.
     */
    public record SuggestionDetails(
            UUID playerId,
            String playerName,
            List<ImagePackUpload> packs)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SuggestionDetails> TYPE =
                new CustomPacketPayload.Type<>(id("suggestion_details"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SuggestionDetails> CODEC =
                StreamCodec.ofMember(SuggestionDetails::write, SuggestionDetails::read);

        public SuggestionDetails {
            playerId = Objects.requireNonNull(playerId, "playerId");
            playerName = Objects.requireNonNull(playerName, "playerName");
            packs = List.copyOf(Objects.requireNonNull(packs, "packs"));
            if (playerName.length() > MAX_TITLE_LENGTH) {
                throw new IllegalArgumentException("Player name is too long");
            }
            CrlNetworkPayloads.validateImagePacks(packs);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            writeUuid(buffer, playerId);
            buffer.writeUtf(playerName, MAX_TITLE_LENGTH);
            CrlNetworkPayloads.writeImagePacks(buffer, this.packs);
        }

        private static SuggestionDetails read(RegistryFriendlyByteBuf buffer) {
            return new SuggestionDetails(readUuid(buffer), buffer.readUtf(MAX_TITLE_LENGTH),
                    CrlNetworkPayloads.readImagePacks(buffer));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Requests a transfer identified by kind, id and hash, starting at a byte offset. The hash is
     * lowercased before validateHash, so an uppercase hex string is accepted and stored in
     * lowercase. A negative offset or an id over 96 chars throws.
     */
    public record BlobRequest(
            TransferKind kind, String id, String sha256, long offset)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BlobRequest> TYPE =
                new CustomPacketPayload.Type<>(CrlNetworkPayloads.id("blob_request"));
        public static final StreamCodec<FriendlyByteBuf, BlobRequest> CODEC =
                StreamCodec.ofMember(BlobRequest::write, BlobRequest::read);

        public BlobRequest {
            kind = Objects.requireNonNull(kind, "kind");
            id = Objects.requireNonNull(id, "id");
            sha256 = Objects.requireNonNull(sha256, "sha256").toLowerCase(Locale.ROOT);
            if (id.length() > MAX_ID_LENGTH || offset < 0) {
                throw new IllegalArgumentException("Transfer id is too long");
            }
            validateHash(sha256);
        }

        private void write(FriendlyByteBuf buffer) {
            // Kind is one ordinal byte, decoded through TransferKind.byOrdinal. The offset is a
            // fixed 8-byte long, not a varint.
            buffer.writeByte(kind.ordinal());
            buffer.writeUtf(id, MAX_ID_LENGTH);
            buffer.writeUtf(sha256, SHA256_LENGTH);
            buffer.writeLong(offset);
        }

        private static BlobRequest read(FriendlyByteBuf buffer) {
            return new BlobRequest(
                    TransferKind.byOrdinal(buffer.readUnsignedByte()),
                    buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readUtf(SHA256_LENGTH),
                    buffer.readLong());
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One slice of a transfer: data covers bytes offset up to offset + data.length of a blob of
     * totalSize bytes. The array is copied in the constructor and in data(), so the stored bytes
     * cannot change after validation.
     */
    public record BlobChunk(
            TransferKind kind,
            String id,
            String sha256,
            long revision,
            long totalSize,
            long offset,
            byte[] data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BlobChunk> TYPE =
                new CustomPacketPayload.Type<>(CrlNetworkPayloads.id("blob_chunk"));
        public static final StreamCodec<FriendlyByteBuf, BlobChunk> CODEC =
                StreamCodec.ofMember(BlobChunk::write, BlobChunk::read);

        public BlobChunk {
            kind = Objects.requireNonNull(kind, "kind");
            id = Objects.requireNonNull(id, "id");
            sha256 = Objects.requireNonNull(sha256, "sha256").toLowerCase(Locale.ROOT);
            data = Objects.requireNonNull(data, "data").clone();
            // Server packs may total 128 MiB; every other kind is capped at 32 MiB.
            int maximum = kind == TransferKind.SERVER_PACK
                    ? MAX_PACK_BYTES
                    : MAX_PATCH_BYTES;
            // Example with totalSize 100000: a chunk at offset 98304 may carry up to 1696 bytes,
            // while 2000 bytes would end at 100304 and throw. A zero-size blob is the only case
            // that allows empty data, and then offset must be 0. offset + data.length cannot
            // overflow, since offset is at most 128 MiB and data at most 32 KiB.
            if (id.length() > MAX_ID_LENGTH || revision < 0 || totalSize < 0
                    || totalSize > maximum || offset < 0 || offset > totalSize
                    || data.length > BLOB_CHUNK_BYTES
                    || offset + data.length > totalSize
                    || totalSize > 0 && data.length == 0) {
                throw new IllegalArgumentException("Invalid CRL blob chunk metadata");
            }
            validateHash(sha256);
        }

        @Override
        public byte[] data() {
            return data.clone();
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeByte(kind.ordinal());
            buffer.writeUtf(id, MAX_ID_LENGTH);
            buffer.writeUtf(sha256, SHA256_LENGTH);
            buffer.writeLong(revision);
            buffer.writeLong(totalSize);
            buffer.writeLong(offset);
            writeBytes(buffer, data, BLOB_CHUNK_BYTES);
        }

        /**
         * Reads the fields into locals in write order, then lets the constructor validate them
         * together. The data prefix is capped at 32 KiB before the array is allocated.
         */
        private static BlobChunk read(FriendlyByteBuf buffer) {
            TransferKind kind = TransferKind.byOrdinal(buffer.readUnsignedByte());
            String id = buffer.readUtf(MAX_ID_LENGTH);
            String sha256 = buffer.readUtf(SHA256_LENGTH);
            long revision = buffer.readLong();
            long totalSize = buffer.readLong();
            long offset = buffer.readLong();
            return new BlobChunk(kind, id, sha256, revision, totalSize, offset,
                    readBytes(buffer, BLOB_CHUNK_BYTES));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client list of at most 65 patch descriptions, each encoded by ServerPatchInfo.
     */
    public record PatchSet(List<ServerPatchInfo> patches) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PatchSet> TYPE =
                new CustomPacketPayload.Type<>(id("patch_set"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PatchSet> CODEC =
                StreamCodec.ofMember(PatchSet::write, PatchSet::read);

        public PatchSet {
            patches = List.copyOf(Objects.requireNonNull(patches, "patches"));
            if (patches.size() > MAX_PATCH_COUNT) {
                throw new IllegalArgumentException("Too many CRL patches");
            }
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(patches.size());
            patches.forEach(patch -> patch.write(buffer));
        }

        private static PatchSet read(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_PATCH_COUNT) {
                throw new IllegalArgumentException("Too many CRL patches");
            }
            List<ServerPatchInfo> patches = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                patches.add(ServerPatchInfo.read(buffer));
            }
            return new PatchSet(patches);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client upload of one patch. The data may be empty and at most 32 MiB, the hash must be 64
     * hex chars after lowercasing, and the scope id is limited to 96 chars but may be empty.
     */
    public record PublishPatch(String scopePackId, String sha256, byte[] data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PublishPatch> TYPE =
                new CustomPacketPayload.Type<>(id("publish_patch"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PublishPatch> CODEC =
                StreamCodec.ofMember(PublishPatch::write, PublishPatch::read);

        public PublishPatch {
            scopePackId = Objects.requireNonNull(scopePackId, "scopePackId");
            sha256 = Objects.requireNonNull(sha256, "sha256").toLowerCase(Locale.ROOT);
            data = Objects.requireNonNull(data, "data").clone();
            if (scopePackId.length() > MAX_ID_LENGTH || data.length > MAX_PATCH_BYTES) {
                throw new IllegalArgumentException("Invalid CRL patch upload");
            }
            validateHash(sha256);
        }

        @Override
        public byte[] data() {
            return data.clone();
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(scopePackId, MAX_ID_LENGTH);
            buffer.writeUtf(sha256, SHA256_LENGTH);
            writeBytes(buffer, data, MAX_PATCH_BYTES);
        }

        private static PublishPatch read(RegistryFriendlyByteBuf buffer) {
            return new PublishPatch(
                    buffer.readUtf(MAX_ID_LENGTH),
                    buffer.readUtf(SHA256_LENGTH),
                    readBytes(buffer, MAX_PATCH_BYTES));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A success flag and a message of up to 512 chars, which may be empty; registered for both
     * configuration and play, in the clientbound direction.
     */
    public record ActionResult(boolean success, String message)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ActionResult> TYPE =
                new CustomPacketPayload.Type<>(id("action_result"));
        public static final StreamCodec<FriendlyByteBuf, ActionResult> CODEC =
                StreamCodec.ofMember(ActionResult::write, ActionResult::read);

        public ActionResult {
            message = Objects.requireNonNull(message, "message");
            if (message.length() > MAX_MESSAGE_LENGTH) {
                throw new IllegalArgumentException("CRL action message is too long");
            }
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.writeBoolean(success);
            buffer.writeUtf(message, MAX_MESSAGE_LENGTH);
        }

        private static ActionResult read(FriendlyByteBuf buffer) {
            return new ActionResult(buffer.readBoolean(),
                    buffer.readUtf(MAX_MESSAGE_LENGTH));
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
