package com.solvara.client;

import java.util.Locale;

/**
 * Decides whether a resource pack may be imported as a full CRL Swap pack.
 *
 * <p>A swap pack must consist of nothing but pack metadata and textures. OptiFine and
 * MCPatcher content is also allowed. Anything else -- models, translations, block states,
 * sounds -- disqualifies the pack outright.
 */
public final class CrlSwapEligibility {
    private CrlSwapEligibility() {
    }

    /**
     * Why a single archive entry disqualifies a pack from swapping, or {@code null} when
     * the entry is allowed.
     */
    public static String declineReason(String entryPath) {
        // Null, blank and directory entries never disqualify a pack.
        if (entryPath == null || entryPath.isBlank()) {
            return null;
        }
        String path = entryPath.replace('\\', '/').trim();
        if (path.endsWith("/") || path.isEmpty()) {
            return null;
        }

        String lower = path.toLowerCase(Locale.ROOT);
        // Root metadata and any text or markdown file, at any depth, are allowed.
        if (lower.equals("pack.mcmeta")
                || lower.equals("pack.png")
                || lower.equals("pack.txt")
                || lower.endsWith(".txt")
                || lower.endsWith(".md")
                || lower.equals("license")) {
            return null;
        }

        if (!lower.startsWith("assets/")) {
            return "non-asset file " + path;
        }

        String withinAssets = path.substring("assets/".length());
        int namespaceEnd = withinAssets.indexOf('/');
        // A file directly under assets/ with no namespace folder is allowed.
        if (namespaceEnd < 0) {
            return null;
        }
        String relative = withinAssets.substring(namespaceEnd + 1);
        String relativeLower = relative.toLowerCase(Locale.ROOT);

        // OptiFine and MCPatcher content is allowed.
        if (relativeLower.startsWith("optifine/") || relativeLower.startsWith("mcpatcher/")) {
            return null;
        }

        if (!relativeLower.startsWith("textures/")) {
            return "non-texture content " + relative;
        }
        if (relativeLower.endsWith(".png")) {
            return null;
        }
        // Animation or other texture metadata disqualifies the pack even though it sits under
        // textures/.
        if (relativeLower.endsWith(".mcmeta")) {
            return "texture metadata " + relative;
        }
        return "unrecognised texture file " + relative;
    }

    /** True when every entry is swap-safe. An empty archive counts as eligible. */
    public static boolean isEligible(Iterable<String> entryPaths) {
        return firstDeclineReason(entryPaths) == null;
    }

    /** The first disqualifying reason, or {@code null} when the pack is fully eligible. */
    public static String firstDeclineReason(Iterable<String> entryPaths) {
        for (String entry : entryPaths) {
            String reason = declineReason(entry);
            if (reason != null) {
                return reason;
            }
        }
        return null;
    }

    /** True when the entry is a retexturable {@code assets/<ns>/textures/} PNG. */
    public static boolean isSwappableTexture(String entryPath) {
        if (entryPath == null) {
            return false;
        }
        String path = entryPath.replace('\\', '/').trim();
        String lower = path.toLowerCase(Locale.ROOT);
        // Prefix and suffix checks ignore case, but the id built later keeps the entry's original
        // case.
        if (!lower.startsWith("assets/") || !lower.endsWith(".png")) {
            return false;
        }
        String withinAssets = path.substring("assets/".length());
        int namespaceEnd = withinAssets.indexOf('/');
        if (namespaceEnd < 0) {
            return false;
        }
        String relative = withinAssets.substring(namespaceEnd + 1).toLowerCase(Locale.ROOT);
        return relative.startsWith("textures/");
    }

    /** The {@code namespace:path} resource id a swappable texture entry overrides. */
    public static String resourceIdOf(String entryPath) {
        if (!isSwappableTexture(entryPath)) {
            return null;
        }
        String path = entryPath.replace('\\', '/').trim();
        String withinAssets = path.substring("assets/".length());
        int namespaceEnd = withinAssets.indexOf('/');
        String namespace = withinAssets.substring(0, namespaceEnd);
        String relative = withinAssets.substring(namespaceEnd + 1);
        return namespace + ":" + relative;
    }
}
