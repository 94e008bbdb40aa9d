/*
 * Parses an in-memory or streamed Ogg file page by page to get the Vorbis channel count, sample
 * rate and a duration. Each page's granule position feeds a running maximum. Segment bodies are
 * added to a buffer only until the first packet ends, and that packet must be a Vorbis
 * identification header. The duration is the largest granule divided by the sample rate, in
 * milliseconds.
 */
package com.solvara.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public record OggVorbisInfo(int channels, int sampleRate, long durationMillis) {
	private static final byte[] CAPTURE = {'O', 'g', 'g', 'S'};
	private static final byte[] VORBIS = {'v', 'o', 'r', 'b', 'i', 's'};
	/**
	 * Caps the buffered first packet at 65536 bytes, so a stream of endless 255-byte segments
	 * cannot grow the buffer without bound.
	 */
	private static final int MAX_IDENTIFICATION_PACKET_BYTES = 16 * 1024 * 4;

	public static OggVorbisInfo read(byte[] data) throws IOException {
		if (data == null) {
			throw new IOException("The file is not a complete Ogg stream.");
		}

		try (InputStream input = new ByteArrayInputStream(data)) {
			return read(input);
		}
	}

	public static OggVorbisInfo read(InputStream input) throws IOException {
		if (input == null) {
			throw new IOException("The file is not a complete Ogg stream.");
		}

		long finalGranule = -1;
		ByteArrayOutputStream firstPacket = new ByteArrayOutputStream(64);
		boolean firstPacketComplete = false;
		boolean pageFound = false;

		while (true) {
			byte[] header = input.readNBytes(27);
			// Zero bytes means a clean end of stream; a partial header of 1 to 26 bytes falls
			// through to the invalid-page error below.
			if (header.length == 0) {
				break;
			}
			if (header.length != 27 || !matches(header, 0, CAPTURE) || header[4] != 0) {
				throw new IOException("The file contains an invalid Ogg page.");
			}
			pageFound = true;

			long granule = littleEndianLong(header, 6);
			// Negative granules are skipped, such as -1 on a page where no packet ends.
			if (granule >= 0) {
				finalGranule = Math.max(finalGranule, granule);
			}

			int segmentCount = Byte.toUnsignedInt(header[26]);
			byte[] segments = input.readNBytes(segmentCount);
			if (segments.length != segmentCount) {
				throw new IOException("The Ogg segment table is truncated.");
			}

			for (byte segment : segments) {
				int length = Byte.toUnsignedInt(segment);
				byte[] body = input.readNBytes(length);
				if (body.length != length) {
					throw new IOException("The Ogg page body is truncated.");
				}

				if (!firstPacketComplete) {
					if (firstPacket.size() + length > MAX_IDENTIFICATION_PACKET_BYTES) {
						throw new IOException("The Ogg identification packet is too large.");
					}
					firstPacket.write(body);
					// A lacing value below 255, including 0, ends the packet. Later bodies are
					// still read and dropped so the stream stays aligned on page boundaries.
					if (length < 255) {
						firstPacketComplete = true;
					}
				}
			}
		}

		byte[] identification = firstPacket.toByteArray();
		// Requiring thirty bytes keeps the channel byte at 11 and the rate bytes 12 to 15 in
		// bounds.
		if (!pageFound || !firstPacketComplete || identification.length < 30
				|| identification[0] != 1 || !matches(identification, 1, VORBIS)) {
			throw new IOException("Minecraft sounds must use Ogg Vorbis audio.");
		}

		int channels = Byte.toUnsignedInt(identification[11]);
		long unsignedRate = Integer.toUnsignedLong(littleEndianInt(identification, 12));
		if (channels < 1 || unsignedRate < 1 || unsignedRate > Integer.MAX_VALUE) {
			throw new IOException("The Ogg Vorbis stream has invalid audio properties.");
		}

		int sampleRate = (int) unsignedRate;
		// Example: a final granule of 88200 at 44100 Hz gives 2000 ms. If no page had a
		// non-negative granule, the duration is 0.
		long durationMillis = finalGranule < 0 ? 0 : Math.round(finalGranule * 1000.0 / sampleRate);
		return new OggVorbisInfo(channels, sampleRate, Math.max(0, durationMillis));
	}

	private static boolean matches(byte[] data, int offset, byte[] expected) {
		return offset >= 0 && offset + expected.length <= data.length
				&& Arrays.equals(data, offset, offset + expected.length, expected, 0, expected.length);
	}

	private static int littleEndianInt(byte[] data, int offset) {
		return Byte.toUnsignedInt(data[offset])
				| (Byte.toUnsignedInt(data[offset + 1]) << 8)
				| (Byte.toUnsignedInt(data[offset + 2]) << 16)
				| (Byte.toUnsignedInt(data[offset + 3]) << 24);
	}

	private static long littleEndianLong(byte[] data, int offset) {
		long result = 0;
		for (int index = 0; index < 8; index++) {
			result |= (long) Byte.toUnsignedInt(data[offset + index]) << (index * 8);
		}
		return result;
	}
}
