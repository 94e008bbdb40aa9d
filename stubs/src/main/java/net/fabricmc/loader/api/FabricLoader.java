// Stand-in for the host's (Fabric Loader's) class of the same name: no part of the mod.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The loader's view of the game: its folders; the host sets the game directory. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("run").toAbsolutePath();
    private Set<String> modIds;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The game, the loader, Fabric API and every mod whose fabric.mod.json is on the class path. */
    public synchronized boolean isModLoaded(String id) {
        // Fabric Loader knows its mods from launch; here the ids come from one class-path scan of
        // fabric.mod.json files.
        if (modIds == null) {
            modIds = new HashSet<>(Set.of("minecraft", "java", "fabricloader", "fabric-api"));
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        modIds.add(JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString());
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return modIds.contains(id);
    }

    /** Host side: where the game runs. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }
}
