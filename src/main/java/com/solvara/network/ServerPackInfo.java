/*
 * An immutable, validated description of one server pack, written to and read from a network
 * buffer. Every instance, including decoded ones, passes the compact constructor's checks. The
 * checks cover length limits, size range, hash format and the rule linking sourceUrl, useUrl and
 * localAvailable. read and write handle the fields in the same order.
 */
package com.solvara.network;

import com.solvara.resource.ResourcePackUrl;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

public record ServerPackInfo(
        String id,
        String title,
        long size,
        String sha256,
        boolean required,
        String sourceUrl,
        boolean useUrl,
        boolean localAvailable) {
    /**
     * Describes a local-only pack: with an empty URL, no URL use and a local copy, it passes the
     * blank-URL rule.
     */
    public ServerPackInfo(String id, String title, long size, String sha256, boolean required) {
        this(id, title, size, sha256, required, "", false, true);
    }

    public ServerPackInfo {
        id = Objects.requireNonNull(id, "id");
        title = Objects.requireNonNull(title, "title");
        sha256 = Objects.requireNonNull(sha256, "sha256");
        sourceUrl = Objects.requireNonNull(sourceUrl, "sourceUrl");
        if (id.isBlank() || id.length() > CrlNetworkPayloads.MAX_ID_LENGTH) throw new IllegalArgumentException("Invalid server pack id");
        if (title.length() > CrlNetworkPayloads.MAX_TITLE_LENGTH) throw new IllegalArgumentException("Server pack title is too long");
        if (size < 0L || size > CrlNetworkPayloads.MAX_PACK_BYTES) throw new IllegalArgumentException("Invalid server pack size");
        CrlNetworkPayloads.validateHash(sha256);
        // A blank URL means a local pack, which needs useUrl false and a local copy. A non-blank
        // URL must parse, and needs either URL use or a local copy.
        if (sourceUrl.isBlank()) {
            if (useUrl || !localAvailable) throw new IllegalArgumentException("Local server packs must be available locally");
        } else {
            ResourcePackUrl.parse(sourceUrl);
            if (!useUrl && !localAvailable) {
                throw new IllegalArgumentException("A URL pack cannot use a missing local copy");
            }
        }
    }

    public ServerPackInfo withRequired(boolean required) {
        // Rebuilds through the canonical constructor, so the copy is validated again.
        return new ServerPackInfo(id, title, size, sha256, required, sourceUrl, useUrl, localAvailable);
    }

    public boolean urlBacked() {
        return !sourceUrl.isBlank();
    }

    public boolean directDownload() {
        // A URL pack with useUrl false is served from its local copy instead.
        return urlBacked() && useUrl;
    }

    /**
     * Decoding reuses the encode limits, and the constructor then rejects out-of-range values with
     * IllegalArgumentException.
     */
    static ServerPackInfo read(FriendlyByteBuf buffer) {
        return new ServerPackInfo(
                buffer.readUtf(CrlNetworkPayloads.MAX_ID_LENGTH),
                buffer.readUtf(CrlNetworkPayloads.MAX_TITLE_LENGTH),
                buffer.readLong(),
                buffer.readUtf(CrlNetworkPayloads.SHA256_LENGTH),
                buffer.readBoolean(),
                buffer.readUtf(2048),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(id, CrlNetworkPayloads.MAX_ID_LENGTH);
        buffer.writeUtf(title, CrlNetworkPayloads.MAX_TITLE_LENGTH);
        buffer.writeLong(size);
        buffer.writeUtf(sha256, CrlNetworkPayloads.SHA256_LENGTH);
        buffer.writeBoolean(required);
        buffer.writeUtf(sourceUrl, 2048);
        buffer.writeBoolean(useUrl);
        buffer.writeBoolean(localAvailable);
    }
}
