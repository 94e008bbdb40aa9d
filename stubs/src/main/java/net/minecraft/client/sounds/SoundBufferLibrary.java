// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Util;

/**
 * Loads sounds from the resources as the game does: Ogg Vorbis decoded through JOrbis, whole
 * buffers cached by id, streams opened fresh, both on the game's IO pool. Playing them is the
 * host's device and not rebuilt.
 */
public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;
    private final Map<Identifier, CompletableFuture<SoundBuffer>> cache = new HashMap<>();

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }

    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier id) {
        return cache.computeIfAbsent(id, location -> CompletableFuture.supplyAsync(() -> {
            try (InputStream input = resourceManager.open(location);
                    FiniteAudioStream stream = new JOrbisAudioStream(input)) {
                ByteBuffer data = stream.readAll();
                return new SoundBuffer(data, stream.getFormat());
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, Util.nonCriticalIoPool()));
    }

    public CompletableFuture<AudioStream> getStream(Identifier id, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream input = resourceManager.open(id);
                return looping ? new LoopingAudioStream(JOrbisAudioStream::new, input) : new JOrbisAudioStream(input);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, Util.nonCriticalIoPool());
    }
}
