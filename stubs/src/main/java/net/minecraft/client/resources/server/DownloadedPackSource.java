// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

/** The packs a server handed the client; they are required server packs until popped. Changes reload resources. */
public class DownloadedPackSource {
    private final Map<UUID, Path> packs = new LinkedHashMap<>();

    public synchronized void pushLocalPack(UUID id, Path file) {
        packs.put(id, file);
        Minecraft.getInstance().execute(Minecraft.getInstance()::reloadResourcePacks);
    }

    public synchronized void popAll() {
        if (!packs.isEmpty()) {
            packs.clear();
            Minecraft.getInstance().execute(Minecraft.getInstance()::reloadResourcePacks);
        }
    }

    public RepositorySource createRepositorySource() {
        return onLoad -> {
            Map<UUID, Path> current;
            synchronized (this) {
                current = new LinkedHashMap<>(packs);
            }
            current.forEach((id, file) -> {
                var pack = FolderRepositorySource.readPack("server/" + id, Component.literal("Server resource pack"),
                        PackSource.SERVER, new FilePackResources.FileResourcesSupplier(file.toFile()), true);
                if (pack != null) {
                    onLoad.accept(pack);
                }
            });
        };
    }
}
