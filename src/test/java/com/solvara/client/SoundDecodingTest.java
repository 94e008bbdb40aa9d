/*
 * Tests audio reading: Ogg Vorbis header parsing, duration probing, and the sound-buffer mixin
 * handlers that decode WAV and AIFF data stored under .ogg names. The handlers leave real Ogg
 * files to the game. The mixin is given an in-memory ResourceProvider through reflection, and its
 * handlers are called reflectively with a cancellable callback added at the end of the arguments.
 */
package com.solvara.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.solvara.client.mixin.SoundBufferLibraryMixin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class SoundDecodingTest {
    /**
     * All three ids end in .ogg, so only the file contents can decide how each one is read.
     */
    private static final Identifier WAV = Identifier.parse("minecraft:sounds/custom/wav.ogg");
    private static final Identifier AIFF = Identifier.parse("minecraft:sounds/custom/aiff.ogg");
    private static final Identifier OGG = Identifier.parse("minecraft:sounds/custom/tone.ogg");
    /** Two big-endian 16-bit frames, 0x1234 and 0x8001. */
    private static final byte[] AIFF_SAMPLES = {0x12, 0x34, (byte) 0x80, 0x01};

    @Test
    void oggHeadersGiveTheFormatAndLengthAndATruncatedStreamIsRefused() throws Exception {
        // The expected values are one channel, 22050 Hz and 500 ms, which agree with the fixture's
        // half second of mono audio.
        assertEquals(new OggVorbisInfo(1, 22050, 500), OggVorbisInfo.read(SoundPacks.OGG));
        assertEquals(500, CrlAudioProbe.durationMillis(new ByteArrayInputStream(SoundPacks.OGG)));
        // 4410 frames at 44100 Hz last 0.1 s, which is 100 ms. Bytes that are not audio give -1
        // rather than an exception.
        assertEquals(100, CrlAudioProbe.durationMillis(new ByteArrayInputStream(SoundPacks.wav(0, 4410))));
        assertEquals(-1, CrlAudioProbe.durationMillis(new ByteArrayInputStream("not audio".getBytes())));
        // Cutting off the last 100 bytes makes read throw instead of returning partial header
        // data.
        assertThrows(IOException.class, () -> OggVorbisInfo.read(Arrays.copyOf(SoundPacks.OGG, SoundPacks.OGG.length - 100)));
    }

    @Test
    void wavAndAiffUnderAnOggNameAreDecodedByTheMixinWhileOggIsLeftToTheGame() throws Exception {
        byte[] wav = SoundPacks.wav(0.5F, 4410);
        Map<Identifier, byte[]> files = Map.of(WAV, wav, AIFF, aiff(), OGG, SoundPacks.OGG);
        // The anonymous subclass only makes the mixin class instantiable. The provider returns a
        // Resource over the stored bytes, or empty for an unknown id.
        SoundBufferLibraryMixin library = new SoundBufferLibraryMixin() { };
        Field resourceManager = SoundBufferLibraryMixin.class.getDeclaredField("resourceManager");
        resourceManager.setAccessible(true);
        resourceManager.set(library, (ResourceProvider) id -> Optional.ofNullable(files.get(id))
                .map(bytes -> new Resource(null, () -> new ByteArrayInputStream(bytes))));

        // The handler puts its future into the callback's return value, and join waits for it to
        // finish.
        SoundBuffer buffer = (SoundBuffer) call(library, "combinedresourceloader$loadPcmBuffer", WAV).getReturnValue().join();
        assertEquals(new AudioFormat(44100, 16, 1, true, false).toString(), buffer.format().toString());
        // Bytes 0 to 43 are the WAV header, so the buffer must hold the file's samples unchanged.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), bytes(buffer.data()));
        buffer = (SoundBuffer) call(library, "combinedresourceloader$loadPcmBuffer", AIFF).getReturnValue().join();
        // AIFF stores samples big-endian, so each 16-bit frame is byte-swapped: 0x1234 becomes 34
        // 12 and 0x8001 becomes 01 80, which is little-endian PCM.
        assertArrayEquals(new byte[] {0x34, 0x12, 0x01, (byte) 0x80}, bytes(buffer.data()));

        // A looping stream starts over at its end.
        AudioStream stream = (AudioStream) call(library, "combinedresourceloader$loadPcmStream", AIFF, true).getReturnValue().join();
        assertArrayEquals(new byte[] {0x34, 0x12, 0x01, (byte) 0x80}, bytes(stream.read(4)));
        // The file has only two frames, or four bytes, so this read wraps and returns the first
        // frame again.
        assertArrayEquals(new byte[] {0x34, 0x12}, bytes(stream.read(2)));
        stream.close();

        // An uncancelled callback leaves the game's own loading to run for a real Ogg file.
        assertFalse(call(library, "combinedresourceloader$loadPcmBuffer", OGG).isCancelled());
        assertFalse(call(library, "combinedresourceloader$loadPcmStream", OGG, false).isCancelled());
    }

    private static byte[] aiff() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two frames at 22050 Hz in 16-bit big-endian mono, written as an AIFF file into memory.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(AIFF_SAMPLES), new AudioFormat(22050, 16, 1, true, true), 2),
                AudioFileFormat.Type.AIFF, out);
        return out.toByteArray();
    }

    /** Calls the mixin's handler as the game's injected code would, at the head of the target method. */
    private static CallbackInfoReturnable<CompletableFuture<?>> call(SoundBufferLibraryMixin library, String handler, Object... args) throws Exception {
        CallbackInfoReturnable<CompletableFuture<?>> callback = new CallbackInfoReturnable<>(handler, true);
        // The callback goes last, after the target method's own arguments, which is the order
        // these handlers take.
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = callback;
        // Every declared method with the handler's name is invoked. If none matches, the returned
        // callback is uncancelled and has no return value.
        for (Method method : SoundBufferLibraryMixin.class.getDeclaredMethods()) {
            if (method.getName().equals(handler)) {
                method.setAccessible(true);
                method.invoke(library, withCallback);
            }
        }
        return callback;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Copies from the buffer's position to its limit, and in doing so moves the position to
        // the limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
