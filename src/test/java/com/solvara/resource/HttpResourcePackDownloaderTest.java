package com.solvara.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvara.TestFiles;
import com.solvara.server.FileHashes;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpResourcePackDownloaderTest {
    private final byte[] body = TestFiles.texturePack("p", "assets/minecraft/textures/block/dirt.png", -1);
    private final HttpServer web = TestFiles.serve(Map.of("/p.zip", body));
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        web.stop(0);
    }

    private URI uri(String path) {
        return URI.create(TestFiles.url(web, path));
    }

    @Test
    void downloadReportsSizeAndLowercaseHash() throws Exception {
        Path target = dir.resolve("p.zip");
        var result = HttpResourcePackDownloader.download(uri("/p.zip"), target, 1 << 20, body.length, FileHashes.sha256(body).toUpperCase(), null);
        assertEquals(body.length, result.size());
        assertEquals(FileHashes.sha256(body), result.sha256());
        assertEquals(result.sha256(), FileHashes.sha256(target));
    }

    @Test
    void failedChecksLeaveNoFile() {
        Path target = dir.resolve("p.zip");
        assertThrows(IOException.class, () -> HttpResourcePackDownloader.download(uri("/p.zip"), target, 10, -1, null, null));
        assertThrows(IOException.class, () -> HttpResourcePackDownloader.download(uri("/p.zip"), target, 1 << 20, body.length + 1, null, null));
        assertThrows(IOException.class, () -> HttpResourcePackDownloader.download(uri("/p.zip"), target, 1 << 20, -1, "0".repeat(64), null));
        assertThrows(IOException.class, () -> HttpResourcePackDownloader.download(uri("/missing.zip"), target, 1 << 20, -1, null, null));
        assertFalse(Files.exists(target));
    }
}
