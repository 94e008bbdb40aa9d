// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;

/** The options the mod reads, saved to and loaded from options.txt. */
public class Options {
    private static final Gson GSON = new Gson();

    private final Path file;
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();
    /**
     * Unlike the game, where use defaults to the right mouse button, this stub binds it to the
     * unknown key.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.getKey("key.keyboard.unknown"));
    public final KeyMapping[] keyMappings = {
            keyUse,
            new KeyMapping("key.forward", InputConstants.getKey("key.keyboard.w")),
            new KeyMapping("key.inventory", InputConstants.getKey("key.keyboard.e")),
            new KeyMapping("key.chat", InputConstants.getKey("key.keyboard.t")),
            new KeyMapping("key.screenshot", InputConstants.getKey("key.keyboard.f2"))
    };

    public Options(Path gameDirectory) {
        this.file = gameDirectory.resolve("options.txt");
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    if (line.startsWith("resourcePacks:")) {
                        resourcePacks = GSON.fromJson(line.substring(14), new TypeToken<List<String>>() { }.getType());
                    } else if (line.startsWith("incompatibleResourcePacks:")) {
                        incompatibleResourcePacks = GSON.fromJson(line.substring(26), new TypeToken<List<String>>() { }.getType());
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public void save() {
        try {
            // Writes only these two options and replaces the whole file, whereas the game writes
            // every option it holds.
            Files.writeString(file, "resourcePacks:" + GSON.toJson(resourcePacks) + "\n"
                    + "incompatibleResourcePacks:" + GSON.toJson(incompatibleResourcePacks) + "\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The resource-pack screen's output: records the repository's selection, saves, and reloads when it changed. */
    public void updateResourcePacks(PackRepository repository) {
        List<String> before = List.copyOf(resourcePacks);
        resourcePacks.clear();
        incompatibleResourcePacks.clear();
        for (Pack pack : repository.getSelectedPacks()) {
            if (!pack.isFixedPosition()) {
                resourcePacks.add(pack.getId());
                if (!pack.getCompatibility().isCompatible()) {
                    incompatibleResourcePacks.add(pack.getId());
                }
            }
        }
        save();
        if (!before.equals(resourcePacks)) {
            Minecraft.getInstance().reloadResourcePacks();
        }
    }

    public float getFinalSoundSourceVolume(SoundSource source) {
        // Fixed at full volume in this stub; the game's value follows the player's sound settings.
        return 1.0F;
    }
}
