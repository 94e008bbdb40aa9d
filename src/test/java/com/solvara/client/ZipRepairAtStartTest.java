package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvara.GameHost;
import com.solvara.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipRepairAtStartTest {
    @TempDir
    Path gameDir;

    @Test
    void backslashZipIsRepairedAtStartAndTheOriginalKept() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("pack.mcmeta", TestFiles.mcmeta("windows"));
        entries.put("assets\\minecraft\\textures\\block\\dirt.png", TestFiles.png(16, 16, 0xFF00FF00));
        byte[] original = TestFiles.zip(entries);
        Path zip = Files.createDirectories(gameDir.resolve("resourcepacks")).resolve("Windows.zip");
        Files.write(zip, original);

        try (GameHost host = new GameHost(gameDir)) {
            assertArrayEquals(original, Files.readAllBytes(gameDir.resolve("resourcepacks/Windows.zip.invalid-zip-backup")));
            try (PackResources pack = host.minecraft.getResourcePackRepository().getPack("file/Windows.zip").open()) {
                assertTrue(pack.getResource(PackType.CLIENT_RESOURCES,
                        Identifier.withDefaultNamespace("textures/block/dirt.png")) != null);
            }
        }
    }
}
