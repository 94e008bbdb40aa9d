/*
 * Catches both sound loading entry points at their head. For each id, isPcmAudio opens the
 * resource and checks its header with CrlPcmAudioStream; when the header is supported, the vanilla
 * load is replaced by an async task on the non-critical IO pool. Complete buffers are read fully
 * into a SoundBuffer, while streams are returned as a CrlPcmAudioStream or, when looping, wrapped
 * in a LoopingAudioStream. An unsupported or unreadable header leaves vanilla loading untouched,
 * and a supported resource is opened twice: once to probe it and once in the task.
 */
package com.solvara.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.solvara.client.CombinedResourceLoaderClient;
import com.solvara.client.CrlPcmAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.LoopingAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin {
    @Shadow
    @Final
    private ResourceProvider resourceManager;

    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void combinedresourceloader$loadPcmBuffer(
            Identifier id,
            CallbackInfoReturnable<CompletableFuture<SoundBuffer>> callback
    ) {
        // Returning without setting a value lets the vanilla loader handle this id.
        if (!combinedresourceloader$isPcmAudio(id)) {
            return;
        }

        callback.setReturnValue(CompletableFuture.supplyAsync(() -> {
            // Try-with-resources closes both the input and the stream once the buffer is built or
            // loading fails.
            try (
                    InputStream input = CrlPcmAudioStream.buffered(resourceManager.open(id));
                    CrlPcmAudioStream stream = CrlPcmAudioStream.openIfSupported(input)
            ) {
                if (stream == null) {
                    // If openIfSupported returns null, the future fails with an IOException.
                    throw new IOException("Unsupported audio format for " + id);
                }
                ByteBuffer samples = stream.readAll();
                return new SoundBuffer(samples, stream.getFormat());
            } catch (IOException exception) {
                // Wrapping the checked IOException lets it leave the supplier and completes the
                // future exceptionally.
                throw new CompletionException(exception);
            }
        }, Util.nonCriticalIoPool()));
    }

    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void combinedresourceloader$loadPcmStream(
            Identifier id,
            boolean looping,
            CallbackInfoReturnable<CompletableFuture<AudioStream>> callback
    ) {
        if (!combinedresourceloader$isPcmAudio(id)) {
            return;
        }

        callback.setReturnValue(CompletableFuture.supplyAsync(() -> {
            try {
                // The input is not in try-with-resources because it has to stay open for the
                // stream that is returned.
                InputStream input = CrlPcmAudioStream.buffered(resourceManager.open(id));
                if (looping) {
                    // LoopingAudioStream gets the CrlPcmAudioStream::open opener and the raw
                    // input, not a stream that is already open.
                    return new LoopingAudioStream(CrlPcmAudioStream::open, input);
                }
                CrlPcmAudioStream stream = CrlPcmAudioStream.openIfSupported(input);
                if (stream == null) {
                    // The input is closed by hand here, since nothing else will close it on this
                    // failure path.
                    input.close();
                    throw new IOException("Unsupported audio format for " + id);
                }
                return stream;
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, Util.nonCriticalIoPool()));
    }

    private boolean combinedresourceloader$isPcmAudio(Identifier id) {
        // The probe stream closes on return, so each loader opens the resource again.
        try (InputStream input = CrlPcmAudioStream.buffered(resourceManager.open(id))) {
            return CrlPcmAudioStream.isSupported(input);
        } catch (IOException exception) {
            // A resource that is missing or unreadable simply falls back to vanilla loading.
            return false;
        } catch (RuntimeException exception) {
            // A runtime error while parsing the header is logged at debug level and also falls
            // back to vanilla.
            CombinedResourceLoaderClient.LOGGER.debug("Could not inspect the audio header for {}", id, exception);
            return false;
        }
    }
}
