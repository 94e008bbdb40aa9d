/*
 * Downloads a resource pack from a URL string into the resource-pack folder on a background thread
 * and checks its pack metadata. If either step fails, the downloaded file is deleted and the
 * future completes exceptionally with an IOException as the cause.
 */
package com.solvara.client;

import com.solvara.resource.HttpResourcePackDownloader;
import com.solvara.resource.ResourcePackUrl;
import com.solvara.server.ServerPackCatalog;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class ClientResourcePackUrlDownload {
    private ClientResourcePackUrlDownload() {
    }

    public static CompletableFuture<Path> download(String value, Path resourcePackDirectory) {
        // The URL is parsed before the task starts, so an unparseable value fails on the caller's
        // thread instead of inside the returned future.
        URI uri = ResourcePackUrl.parse(value);
        return CompletableFuture.supplyAsync(() -> {
            Path target = uniqueTarget(resourcePackDirectory, ResourcePackUrl.fileName(uri));
            try {
                // The download is capped at 10 GiB.
                HttpResourcePackDownloader.download(
                        uri,
                        target,
                        10L * 1024L * 1024L * 1024L,
                        -1L,
                        null,
                        null);
                ServerPackCatalog.validateResourcePackMetadata(target);
                return target;
            } catch (java.io.IOException exception) {
                // A cleanup failure is attached to the original error as a suppressed exception,
                // so the download or validation failure stays the reported cause.
                try {
                    Files.deleteIfExists(target);
                } catch (java.io.IOException cleanupFailure) {
                    exception.addSuppressed(cleanupFailure);
                }
                throw new CompletionException(exception);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before the failure is wrapped.
                Thread.currentThread().interrupt();
                throw new CompletionException(new java.io.IOException("Resource-pack download was interrupted.", exception));
            }
        });
    }

    private static Path uniqueTarget(Path directory, String fileName) {
        Path normalizedDirectory = directory.toAbsolutePath().normalize();
        Path candidate = normalizedDirectory.resolve(fileName);
        // The stem is found by dropping the last four characters, so fileName is expected to end
        // in .zip. For example, if pack.zip exists the candidate becomes pack (2).zip, then pack
        // (3).zip, and so on.
        String stem = fileName.substring(0, fileName.length() - ".zip".length());
        int suffix = 2;
        while (Files.exists(candidate)) {
            candidate = normalizedDirectory.resolve(stem + " (" + suffix + ").zip");
            suffix++;
        }
        return candidate;
    }
}
