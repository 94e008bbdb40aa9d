// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/** The zip and folder packs of a folder, as "file/<name>"; a pack without a readable pack.mcmeta is left out. */
public class FolderRepositorySource implements RepositorySource {
    private final Path folder;
    private final PackSource source;

    public FolderRepositorySource(Path folder, PackSource source) {
        this.folder = folder;
        this.source = source;
    }

    @Override
    public void loadPacks(Consumer<Pack> onLoad) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> entries = Files.list(folder)) {
            for (Path path : entries.sorted().toList()) {
                String name = path.getFileName().toString();
                Pack.ResourcesSupplier supplier;
                if (Files.isDirectory(path)) {
                    supplier = new PathPackResources.PathResourcesSupplier(path);
                } else if (name.endsWith(".zip")) {
                    supplier = new FilePackResources.FileResourcesSupplier(path.toFile());
                } else {
                    continue;
                }
                Pack pack = readPack("file/" + name, Component.literal(name), source, supplier, false);
                if (pack != null) {
                    onLoad.accept(pack);
                }
            }
        } catch (IOException exception) {
            // An unreadable folder offers no packs.
        }
    }

    /** A pack from its pack.mcmeta, or null when that is missing or unreadable. */
    public static Pack readPack(String id, Component title, PackSource source, Pack.ResourcesSupplier supplier, boolean required) {
        PackLocationInfo location = new PackLocationInfo(id, title, source, Optional.empty());
        try (PackResources resources = supplier.openPrimary(location)) {
            IoSupplier<InputStream> metadata = resources.getRootResource("pack.mcmeta");
            if (metadata == null) {
                return null;
            }
            JsonObject pack;
            try (InputStream input = metadata.get()) {
                pack = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            }
            JsonElement description = pack.get("description");
            int current = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major();
            // Only the major number of a [major, minor] format is kept, so minor versions never
            // change the compatibility found here, unlike the game, which compares the full
            // format.
            int min = major(pack.has("min_format") ? pack.get("min_format") : pack.get("pack_format"));
            int max = major(pack.has("max_format") ? pack.get("max_format") : pack.get("pack_format"));
            PackCompatibility compatibility = max < current ? PackCompatibility.TOO_OLD
                    : min > current ? PackCompatibility.TOO_NEW : PackCompatibility.COMPATIBLE;
            // A description that is not a plain string becomes empty text in this stub; the game
            // reads it as a text component, so object and array descriptions show there.
            return new Pack(location, supplier,
                    Component.literal(description != null && description.isJsonPrimitive() ? description.getAsString() : ""),
                    compatibility, required, required);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    private static int major(JsonElement format) {
        return format.isJsonArray() ? format.getAsJsonArray().get(0).getAsInt() : format.getAsInt();
    }
}
