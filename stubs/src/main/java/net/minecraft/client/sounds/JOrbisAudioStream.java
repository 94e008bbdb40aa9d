// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Decodes Ogg Vorbis through JOrbis, as the game does. readChunk hands out the samples of one
 * packet as interleaved floats; read and readAll serve them as 16-bit signed little-endian PCM in
 * direct buffers, and an empty buffer at the end. The samples stop at the granule position of the
 * last page, so the padding of the final packet is not played.
 */
public class JOrbisAudioStream implements FiniteAudioStream {
    private static final int BUFSIZE = 8192;
    private static final int PAGEOUT_RECAPTURE = -1;
    private static final int PAGEOUT_NEED_MORE_DATA = 0;
    private static final int PAGEOUT_OK = 1;
    private static final int PACKETOUT_ERROR = -1;
    private static final int PACKETOUT_NEED_MORE_DATA = 0;
    private static final int PACKETOUT_OK = 1;

    private final SyncState syncState = new SyncState();
    private final Page page = new Page();
    private final StreamState streamState = new StreamState();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dspState = new DspState();
    private final Block block = new Block(dspState);
    private final AudioFormat audioFormat;
    private final InputStream input;
    private long samplesWritten;
    private long totalSamplesInStream = Long.MAX_VALUE;
    /** PCM bytes decoded by read but not yet handed out. */
    private final PcmBytes pending = new PcmBytes(BUFSIZE);

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        Comment comment = new Comment();
        Page firstPage = readPage();
        if (firstPage == null) {
            throw new IOException("Invalid Ogg file - can't find first page");
        }
        Packet identification = readIdentificationPacket(firstPage);
        if (isError(info.synthesis_headerin(comment, identification))) {
            throw new IOException("Invalid Ogg identification packet");
        }
        for (int header = 0; header < 2; header++) {
            Packet next = readPacket();
            if (next == null) {
                throw new IOException("Unexpected end of Ogg stream");
            }
            if (isError(info.synthesis_headerin(comment, next))) {
                throw new IOException("Invalid Ogg header packet " + header);
            }
        }
        dspState.synthesis_init(info);
        block.init(dspState);
        this.audioFormat = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    private static boolean isError(int result) {
        return result < 0;
    }

    @Override
    public AudioFormat getFormat() {
        return audioFormat;
    }

    private boolean readToBuffer() throws IOException {
        int offset = syncState.buffer(BUFSIZE);
        int read = input.read(syncState.data, offset, BUFSIZE);
        if (read == -1) {
            return false;
        }
        syncState.wrote(read);
        return true;
    }

    private Page readPage() throws IOException {
        while (true) {
            int result = syncState.pageout(page);
            switch (result) {
                case PAGEOUT_RECAPTURE:
                    throw new IllegalStateException("Corrupt or missing data in bitstream");
                case PAGEOUT_NEED_MORE_DATA:
                    if (!readToBuffer()) {
                        return null;
                    }
                    break;
                case PAGEOUT_OK:
                    if (page.eos() != 0) {
                        totalSamplesInStream = page.granulepos();
                    }
                    return page;
                default:
                    throw new IllegalStateException("Unknown page decode result: " + result);
            }
        }
    }

    private Packet readPacket() throws IOException {
        while (true) {
            int result = streamState.packetout(packet);
            switch (result) {
                case PACKETOUT_ERROR:
                    throw new IOException("Failed to parse packet");
                case PACKETOUT_NEED_MORE_DATA:
                    Page next = readPage();
                    if (next == null) {
                        return null;
                    }
                    if (isError(streamState.pagein(next))) {
                        throw new IOException("Failed to parse page");
                    }
                    break;
                case PACKETOUT_OK:
                    return packet;
                default:
                    throw new IllegalStateException("Unknown packet decode result: " + result);
            }
        }
    }

    private Packet readIdentificationPacket(Page firstPage) throws IOException {
        streamState.init(firstPage.serialno());
        if (isError(streamState.pagein(firstPage))) {
            throw new IOException("Failed to parse page");
        }
        int result = streamState.packetout(packet);
        if (result != PACKETOUT_OK) {
            throw new IOException("Failed to read identification packet: " + result);
        }
        return packet;
    }

    /**
     * Decodes the next packet and hands its samples, interleaved by channel, to the output.
     * Returns false at the end of the stream, when nothing more was handed out.
     */
    public boolean readChunk(FloatConsumer output) throws IOException {
        if (samplesWritten >= totalSamplesInStream) {
            return false;
        }
        Packet next = readPacket();
        if (next == null) {
            return false;
        }
        if (isError(block.synthesis(next))) {
            throw new IOException("Can't decode audio packet");
        }
        dspState.synthesis_blockin(block);
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        for (int samples = dspState.synthesis_pcmout(pcm, offsets); samples > 0;
                samples = dspState.synthesis_pcmout(pcm, offsets)) {
            float[][] channels = pcm[0];
            long written = samplesWritten + samples;
            int count = samples;
            if (written > totalSamplesInStream) {
                count = (int) (totalSamplesInStream - samplesWritten);
                written = totalSamplesInStream;
            }
            for (int frame = 0; frame < count; frame++) {
                for (int channel = 0; channel < info.channels; channel++) {
                    output.accept(channels[channel][offsets[channel] + frame]);
                }
            }
            dspState.synthesis_read(samples);
            samplesWritten = written;
        }
        return true;
    }

    /**
     * Whole frames only, at most size bytes but at least one frame while samples remain; an empty
     * buffer at the end.
     */
    @Override
    public ByteBuffer read(int size) throws IOException {
        int frameSize = audioFormat.getFrameSize();
        // Unlike the game's class, which keeps decoding until it has at least size bytes and then
        // returns every byte it decoded (often more than size), this stub rounds size down to
        // whole frames, never below one frame. For example, 16-bit stereo has 4-byte frames, so
        // size 10 gives a limit of 8 and size 2 gives 4.
        int limit = Math.max(frameSize, size - size % frameSize);
        while (pending.size() < limit && readChunk(pending)) {
            // Decodes packet by packet until the request is covered or the stream ends.
        }
        // Bytes decoded beyond the limit stay in pending for the next read or readAll, whereas the
        // game's class hands them all out at once.
        return pending.take(Math.min(limit, pending.size()));
    }

    @Override
    public ByteBuffer readAll() throws IOException {
        while (readChunk(pending)) {
            // Decodes the rest of the stream.
        }
        return pending.take(pending.size());
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /** Samples converted to 16-bit little-endian PCM bytes as they come, served from the front. */
    private static final class PcmBytes implements FloatConsumer {
        private byte[] data;
        private int start;
        private int end;

        private PcmBytes(int capacity) {
            this.data = new byte[capacity];
        }

        private int size() {
            return end - start;
        }

        @Override
        public void accept(float sample) {
            if (end + 2 > data.length) {
                if (start > 0 && size() + 2 <= data.length / 2) {
                    System.arraycopy(data, start, data, 0, size());
                } else {
                    data = Arrays.copyOfRange(data, start, start + Math.max(data.length * 2, size() + 2));
                }
                end -= start;
                start = 0;
            }
            int value = Math.clamp((int) (sample * 32767.5F - 0.5F), Short.MIN_VALUE, Short.MAX_VALUE);
            data[end++] = (byte) value;
            data[end++] = (byte) (value >> 8);
        }

        private ByteBuffer take(int count) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(count).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(data, start, count);
            buffer.flip();
            start += count;
            if (start == end) {
                start = 0;
                end = 0;
            }
            return buffer;
        }
    }
}
