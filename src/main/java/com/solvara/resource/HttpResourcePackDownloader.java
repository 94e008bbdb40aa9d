/*
 * Downloads a resource pack with Java's HttpClient and streams the body to the target file in 64
 * KiB chunks. Along the way it counts the bytes and feeds them to a SHA-256 digest. Size is
 * checked three times: the declared Content-Length before writing, the running count as bytes
 * arrive, and the final count against the expected size. After that, the hash is compared. Unless
 * every step succeeds, a finally block deletes the target.
 */
package com.solvara.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Streams a resource pack from an http(s) link into a file, counting and hashing it on the way.
 * A download that breaks a limit or a check leaves no file behind.
 */
public final class HttpResourcePackDownloader {
    private static final String USER_AGENT = "CombinedResourceLoader/1.0 (Minecraft resource pack manager)";
    /**
     * Used only as the connect timeout. The request sets no timeout of its own.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private HttpResourcePackDownloader() {
    }

    /** The size and lowercase hex SHA-256 of what was written. */
    public record DownloadResult(long size, String sha256) {
    }

    /** Told how far a download has come; the total is -1 when the server does not say. */
    @FunctionalInterface
    public interface Progress {
        void update(long receivedBytes, long totalBytes);
    }

    /**
     * A negative expectedSize or a null expectedSha256 skips that check. progress may be null.
     */
    public static DownloadResult download(
            URI uri,
            Path target,
            long maxBytes,
            long expectedSize,
            String expectedSha256,
            Progress progress
    ) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("User-Agent", USER_AGENT)
                .GET()
                .build();
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Set only once every check has passed. Any exception leaves it false, so the finally
        // block deletes the file.
        boolean complete = false;
        try (InputStream body = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("The resource pack download failed with HTTP " + response.statusCode() + ".");
            }
            // This is -1 when the header is absent, and -1 can never fail the two declared-size
            // checks below.
            long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (declared > maxBytes) {
                throw new IOException("The resource pack is larger than the allowed size.");
            }
            if (expectedSize >= 0 && declared >= 0 && declared != expectedSize) {
                throw new IOException("The resource pack does not have the expected size.");
            }
            MessageDigest digest = sha256Digest();
            long received = 0;
            // CREATE with TRUNCATE_EXISTING overwrites whatever file is already at target instead
            // of appending to it.
            try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    received += read;
                    // Checked before writing, so at most maxBytes bytes ever reach the file. This
                    // catches a server that sends more than it declared.
                    if (received > maxBytes) {
                        throw new IOException("The resource pack is larger than the allowed size.");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    if (progress != null) {
                        // Passes -1 as the total when the server gave no length, as Progress
                        // describes.
                        progress.update(received, declared);
                    }
                }
            }
            if (expectedSize >= 0 && received != expectedSize) {
                throw new IOException("The resource pack does not have the expected size.");
            }
            String sha256 = HexFormat.of().formatHex(digest.digest());
            // HexFormat produces lowercase hex, so the expected value is lowercased to make the
            // comparison case-insensitive.
            if (expectedSha256 != null && !sha256.equals(expectedSha256.toLowerCase(Locale.ROOT))) {
                throw new IOException("The resource pack did not match its expected hash.");
            }
            complete = true;
            return new DownloadResult(received, sha256);
        } finally {
            if (!complete) {
                Files.deleteIfExists(target);
            }
        }
    }

    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }
}
