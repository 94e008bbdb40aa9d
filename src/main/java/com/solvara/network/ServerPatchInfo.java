/*
 * An immutable, validated header for a server patch: its scope, revision, byte size and SHA-256
 * hash. It is encoded to and decoded from a registry-aware buffer in the same field order. Decoded
 * values go through the same constructor checks.
 */
package com.solvara.network;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record ServerPatchInfo(String scopePackId, long revision, long size, String sha256) {
    /**
     * An empty scope marks a patch that is not tied to one pack; universal() tests for it.
     */
    public static final String UNIVERSAL_SCOPE = "";

    public ServerPatchInfo {
        scopePackId = Objects.requireNonNull(scopePackId, "scopePackId");
        sha256 = Objects.requireNonNull(sha256, "sha256");
        // Unlike pack ids, the scope may be empty, so only its length is checked.
        if (scopePackId.length() > CrlNetworkPayloads.MAX_ID_LENGTH) {
            throw new IllegalArgumentException("Patch scope is too long");
        }
        if (revision < 0L) throw new IllegalArgumentException("Invalid patch revision");
        if (size < 0L || size > CrlNetworkPayloads.MAX_PATCH_BYTES) {
            throw new IllegalArgumentException("Invalid patch size");
        }
        CrlNetworkPayloads.validateHash(sha256);
    }

    public boolean universal() {
        return scopePackId.isEmpty();
    }

    /**
     * The field order must match write exactly.
     */
    static ServerPatchInfo read(RegistryFriendlyByteBuf buffer) {
        return new ServerPatchInfo(
                buffer.readUtf(CrlNetworkPayloads.MAX_ID_LENGTH),
                buffer.readLong(),
                buffer.readLong(),
                buffer.readUtf(CrlNetworkPayloads.SHA256_LENGTH));
    }

    void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(scopePackId, CrlNetworkPayloads.MAX_ID_LENGTH);
        buffer.writeLong(revision);
        buffer.writeLong(size);
        buffer.writeUtf(sha256, CrlNetworkPayloads.SHA256_LENGTH);
    }
}
