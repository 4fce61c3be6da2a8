package com.daltaren.minecoloniesai.voice;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses back-to-back PCM frames from a byte stream.
 *
 * <p>Each frame is a 4-byte big-endian unsigned length prefix followed by that many bytes
 * of raw little-endian 16-bit PCM. A zero-length prefix is the end-of-stream marker.
 * A stream that ends before any prefix byte, or part-way through a prefix or payload,
 * is reported as an {@link EOFException}. This layer only validates framing/bounds.</p>
 */
public final class FramedPcmStreamDecoder {

    /**
     * Safety ceiling for a single frame, guarding against a corrupted length prefix
     * turning into a huge allocation.
     */
    public static final int MAX_FRAME_BYTES = 10 * 1024 * 1024;

    static final int LENGTH_PREFIX_BYTES = 4;

    private FramedPcmStreamDecoder() {
    }

    /**
     * Result of reading a single frame from the stream.
     */
    public static final class FrameResult {
        private static final FrameResult END_OF_STREAM = new FrameResult(null, true);

        private final byte[] payload;
        private final boolean endOfStream;

        private FrameResult(byte[] payload, boolean endOfStream) {
            this.payload = payload;
            this.endOfStream = endOfStream;
        }

        private static FrameResult chunk(byte[] payload) {
            return new FrameResult(payload, false);
        }

        /**
         * @return true when the server sent the end-of-stream marker
         */
        public boolean isEndOfStream() {
            return endOfStream;
        }

        /**
         * @return raw PCM bytes for this frame ({@code null} for the end-of-stream marker)
         */
        public byte[] payload() {
            return payload;
        }
    }

    /**
     * Reads one framed PCM packet from {@code in}.
     *
     * @param in the byte stream to read from
     * @return the frame's PCM payload, or {@link FrameResult#isEndOfStream()} when the server ended the stream
     * @throws IOException          when an IO error occurs while reading, or the length prefix exceeds {@link #MAX_FRAME_BYTES}
     * @throws EOFException         when the stream ends mid-way through a prefix/payload or ends with no frame at all
     */
    public static FrameResult readFrame(InputStream in) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("input stream is required");
        }

        byte[] prefix = new byte[LENGTH_PREFIX_BYTES];
        int read = in.readNBytes(prefix, 0, LENGTH_PREFIX_BYTES);
        if (read == 0) {
            throw new EOFException("stream ended cleanly but no frame (and no EOS marker) was ever received");
        }
        if (read < LENGTH_PREFIX_BYTES) {
            throw new EOFException("stream ended mid-way through a frame length prefix ("
                    + read + "/" + LENGTH_PREFIX_BYTES + " bytes)");
        }

        long length = ((long) (prefix[0] & 0xFF) << 24)
                | ((long) (prefix[1] & 0xFF) << 16)
                | ((long) (prefix[2] & 0xFF) << 8)
                | (long) (prefix[3] & 0xFF);

        if (length == 0) {
            return FrameResult.END_OF_STREAM;
        }
        if (length > MAX_FRAME_BYTES) {
            throw new IOException("malformed/oversized PCM frame length: " + length
                    + " bytes exceeds the " + MAX_FRAME_BYTES + " byte safety ceiling");
        }

        byte[] payload = new byte[(int) length];
        int payloadRead = in.readNBytes(payload, 0, payload.length);
        if (payloadRead != length) {
            throw new EOFException("stream ended mid-way through a frame payload ("
                    + payloadRead + "/" + length + " bytes)");
        }
        return FrameResult.chunk(payload);
    }

    /**
     * Interprets a little-endian int16 PCM payload as signed 16-bit samples.
     */
    public static short[] toShortArray(byte[] pcmLittleEndian) {
        if (pcmLittleEndian == null || pcmLittleEndian.length == 0) {
            return new short[0];
        }
        if ((pcmLittleEndian.length & 1) != 0) {
            throw new IllegalArgumentException("PCM payload of " + pcmLittleEndian.length
                    + " bytes is not a whole number of 16-bit samples");
        }
        short[] samples = new short[pcmLittleEndian.length / 2];
        for (int i = 0; i < samples.length; i++) {
            int low = pcmLittleEndian[(i * 2)] & 0xFF;
            int high = pcmLittleEndian[(i * 2) + 1];
            samples[i] = (short) ((high << 8) | low);
        }
        return samples;
    }
}
