/*
 * Holds one pack id in a static field: select replaces it, clear resets it, and selectedPackId
 * returns null until something is selected.
 */
package com.solvara.client;

/** Client-only single-select state for pack list entries. */
public final class LocalPackSelection {

    private static String packId;

    private LocalPackSelection() {
    }

    public static void select(String selectedPackId) {
        packId = selectedPackId;
    }

    public static String selectedPackId() {
        return packId;
    }

    public static void clear() {
        packId = null;
    }
}
