package com.solvara.network;

/**
 * What a blob transfer carries. Written as its ordinal byte, so constant order is part of the
 * protocol.
 */
public enum TransferKind {
    SERVER_PACK,
    SERVER_PATCH;

    /**
     * Rejects bytes outside the known constants. New kinds must go at the end to keep existing
     * ordinals.
     */
    static TransferKind byOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            throw new IllegalArgumentException("Unknown transfer kind");
        }
        return values()[ordinal];
    }
}
