/*
 * Checks user-entered links and derives names from them. parse accepts only http and https links
 * that have a host and no user info. It then rebuilds the URI from the scheme, the lowercased
 * host, the port, the path and the query, which drops any fragment, and normalizes the result.
 * displayName and fileName both start from the percent-decoded last path segment. fileName also
 * replaces unsafe characters and caps the length so the result is one file name.
 */
package com.solvara.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Checks and names resource-pack links. Only http and https links with a host and no user info are
 * accepted; the parsed form is normalized, so parsing its own string gives the same string.
 */
public final class ResourcePackUrl {
    private static final int MAX_LENGTH = 2048;
    private static final int MAX_FILE_NAME_LENGTH = 100;

    private ResourcePackUrl() {
    }

    public static URI parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Enter an http:// or https:// link to a resource pack.");
        }
        URI uri;
        try {
            // The value is trimmed first, so spaces around a pasted link are accepted.
            uri = new URI(value.trim());
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("That is not a valid link.");
        }
        // The scheme is lowercased, so an upper-case HTTPS passes and is rebuilt as https.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Enter an http:// or https:// link to a resource pack.");
        }
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException("The link has no host name.");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("Links with a user name or password are not allowed.");
        }
        // An empty path becomes "/", so a bare host and the same host with a trailing slash parse
        // to the same URI.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        try {
            // normalize() removes "." segments and resolves ".." segments in the rebuilt path.
            uri = new URI(scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() >= 0 ? ":" + uri.getPort() : "")
                    + path
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).normalize();
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("That is not a valid link.");
        }
        // Length is measured on the ASCII form, where each non-ASCII character counts as its
        // percent-encoded bytes.
        if (uri.toASCIIString().length() > MAX_LENGTH) {
            throw new IllegalArgumentException("The link is longer than " + MAX_LENGTH + " characters.");
        }
        return uri;
    }

    public static boolean looksLikeUrl(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    /**
     * The last path segment without its ".zip", or the host when the path has none.
     */
    public static String displayName(URI uri) {
        String segment = lastSegment(uri);
        if (segment.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            segment = segment.substring(0, segment.length() - 4);
        }
        return segment.isBlank() ? (uri.getHost() == null ? "" : uri.getHost()) : segment;
    }

    /**
     * A single safe file name ending in ".zip".
     */
    public static String fileName(URI uri) {
        // Example: "My Pack!.zip" becomes "My Pack_.zip", and "..x.zip" loses its leading dots to
        // become "x.zip". The ".zip" is then stripped and added back later.
        String name = lastSegment(uri).replaceAll("[^A-Za-z0-9 ._()+-]", "_").replaceFirst("^\\.+", "").trim();
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        if (name.isBlank()) {
            name = "resource-pack";
        }
        // Truncation happens before ".zip" is added, so a name is at most 104 characters.
        if (name.length() > MAX_FILE_NAME_LENGTH) {
            name = name.substring(0, MAX_FILE_NAME_LENGTH);
        }
        return name + ".zip";
    }

    private static String lastSegment(URI uri) {
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Trailing slashes are stripped so that a path ending in "/" still yields its last real
        // segment. A path of "/" alone yields "".
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        try {
            // '+' is escaped first because URLDecoder would otherwise turn it into a space. A
            // malformed % escape makes decode throw, and then the raw segment is kept.
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return segment;
        }
    }
}
