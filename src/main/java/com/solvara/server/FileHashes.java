package com.solvara.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Lowercase hex SHA-256 of bytes, text and files. Pack ids and stored hashes depend on it, so the
 * format never changes.
 */
public final class FileHashes {
    private FileHashes() {
    }

    public static String sha256(byte[] data) {
        MessageDigest digest = digest();
        return HexFormat.of().formatHex(digest.digest(data));
    }

    /**
     * Encoded as UTF-8 explicitly, so the same text gives the same hash whatever the platform's
     * default charset is.
     */
    public static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Streams the file, which may be a whole server pack.
     */
    public static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream input = Files.newInputStream(file)) {
            // A fixed 64 KiB buffer keeps memory flat however large the pack is.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is only wrapped. Each
     * call gets its own instance because MessageDigest is not thread-safe.
     */
    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }
}
