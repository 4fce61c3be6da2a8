package com.daltaren.minecoloniesai.mcai;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * Pure, NeoForge-free PNG skin DECODE/VALIDATION/CANONICALIZATION. Accepts
 * exactly a 64x64 PNG, re-encodes it to canonical single-frame PNG bytes, and
 * computes a lowercase-hex SHA-256 of those exact bytes.
 *
 * <p>Validation is PRE-GATE-FIRST: the signature, the IHDR-first layout, the
 * dimension lock (exactly 64x64) and the size cap are all checked against raw
 * bytes BEFORE {@link ImageIO#read} is ever called, so a malformed, oversized,
 * wrong-sized, animated, or non-PNG payload is rejected without being handed
 * to the image decoder. Only after bytes + dimensions pass the pre-gate is the
 * image decoded and re-encoded to canonical bytes; the canonical byte count is
 * then re-checked against the cap (defense in depth).
 *
 * <p>This class never executes file contents, never resolves a URL, and never
 * touches the filesystem or the network. It is deterministic for
 * byte-identical input.
 */
public final class McaiSkinPng {

    /** The only accepted edge length. */
    public static final int REQUIRED_SIZE = 64;

    /** Maximum raw input size and maximum canonical output size, in bytes. */
    public static final int MAX_BYTES = 24 * 1024;

    /**
     * The fixed 8-byte signature that starts every PNG file.
     */
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    /** Hard cap on chunk walking so a malicious chunk chain cannot loop forever. */
    private static final int MAX_CHUNKS = 512;

    private McaiSkinPng() {}

    /**
     * Why a payload was accepted or rejected.
     */
    public enum Status {
        VALID,
        TOO_LARGE,
        NOT_PNG,
        MALFORMED,
        WRONG_DIMENSIONS,
        UNSUPPORTED_BIT_DEPTH,
        UNSUPPORTED_COLOR_TYPE,
        INTERLACED,
        /** PNG carries animation chunks (acTL/fdAT) — single-frame only. */
        ANIMATED,
        /** Decoder/encoder failure on an input that passed the pre-gate. */
        DECODE_FAILED
    }

    /**
     * Result of {@link #validateAndCanonicalize(byte[])}. On success
     * {@code status == VALID} and the canonical bytes + hash are set; on any
     * failure {@code canonicalPng} is empty and {@code sha256} is {@code ""}.
     */
    // @formatter:off
    public record Result(
            Status status,
            byte[] canonicalPng,
            String sha256,
            int width,
            int height) {

        /** True only when the input was accepted. */
        public boolean valid() {
            return status == Status.VALID;
        }

        /**
         * Rejections always carry empty bytes, "" and 0x0, so callers cannot mistake a partial
         * result for a usable one.
         */
        static Result rejected(Status status) {
            return new Result(status, new byte[0], "", 0, 0);
        }

        static Result ok(byte[] canonicalPng, String sha256) {
            return new Result(Status.VALID, canonicalPng, sha256, REQUIRED_SIZE, REQUIRED_SIZE);
        }
    }
    // @formatter:on

    /**
     * Pre-gates, decodes, canonicalizes, and hashes a candidate skin PNG.
     *
     * @param input raw candidate bytes (never mutated).
     * @return a {@link Result}; on success the canonical PNG bytes and their
     * SHA-256 are returned, otherwise a rejection {@link Status}.
     */
    public static Result validateAndCanonicalize(byte[] input) {
        // preGate must run first: ImageIO.read only ever sees bytes that passed the structural
        // checks.
        Status structural = preGate(input);
        if (structural != Status.VALID) {
            return Result.rejected(structural);
        }

        BufferedImage decoded;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(input));
        } catch (IOException | RuntimeException e) {
            return Result.rejected(Status.DECODE_FAILED);
        }
        if (decoded == null) {
            return Result.rejected(Status.DECODE_FAILED);
        }
        // canonicalize reads exactly 64x64 pixels, so the decoded size is checked again before
        // relying on it.
        if (decoded.getWidth() != REQUIRED_SIZE || decoded.getHeight() != REQUIRED_SIZE) {
            return Result.rejected(Status.WRONG_DIMENSIONS);
        }

        byte[] canonical;
        try {
            canonical = canonicalize(decoded);
        } catch (IOException | RuntimeException e) {
            return Result.rejected(Status.DECODE_FAILED);
        }
        // Re-encoding can grow the data. Output above 24576 bytes (24 * 1024) is refused even
        // though the input fit.
        if (canonical.length == 0 || canonical.length > MAX_BYTES) {
            return Result.rejected(Status.TOO_LARGE);
        }
        return Result.ok(canonical, sha256Hex(canonical));
    }

    /**
     * Lowercase-hex SHA-256 of exact bytes, computed via {@link MessageDigest}.
     */
    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The high nibble comes first, and the mask undoes sign extension.
                // Character.forDigit gives lowercase, so byte 0xAB becomes "ab".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandatory on every JRE; this is unreachable in practice.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Walks the raw PNG chunk chain WITHOUT invoking the image decoder and
     * enforces: size cap, signature, IHDR-first, dimension lock, single-frame
     * (no acTL/fdAT), no interlace, and an accepted bit-depth/color combo. This
     * is what keeps {@link ImageIO#read} from ever seeing a byte that the cheap
     * structural reader did not already bless.
     */
    private static Status preGate(byte[] data) {
        // Minimum: signature (8) + IHDR length/type (8) + IHDR data (13) + CRC (4) = 33 bytes.
        if (data == null || data.length < 33) {
            return Status.NOT_PNG;
        }
        // Size is checked before the signature, so an oversized non-PNG is reported as TOO_LARGE,
        // not NOT_PNG.
        if (data.length > MAX_BYTES) {
            return Status.TOO_LARGE;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return Status.NOT_PNG;
            }
        }
        // The first chunk must be a well-formed IHDR.
        int ihdrLen = readInt(data, 8);
        if (ihdrLen != 13 || !chunkTypeIs(data, 12, "IHDR")) {
            return Status.MALFORMED;
        }
        // IHDR data starts at byte 16: width 16..19, height 20..23, then bit depth, color type,
        // compression, filter and interlace at 24..28. The order of the checks below decides which
        // status wins when several fail.
        int width = readInt(data, 16);
        int height = readInt(data, 20);
        int bitDepth = data[24] & 0xFF;
        int colorType = data[25] & 0xFF;
        int compression = data[26] & 0xFF;
        int filter = data[27] & 0xFF;
        int interlace = data[28] & 0xFF;
        if (width != REQUIRED_SIZE || height != REQUIRED_SIZE) {
            return Status.WRONG_DIMENSIONS;
        }
        if (compression != 0 || filter != 0) {
            return Status.MALFORMED;
        }
        if (interlace != 0) {
            return Status.INTERLACED;
        }
        if (bitDepth != 8) {
            return Status.UNSUPPORTED_BIT_DEPTH;
        }
        // Accepted color types: truecolor (2), indexed (3), truecolor+alpha (6).
        if (colorType != 2 && colorType != 3 && colorType != 6) {
            return Status.UNSUPPORTED_COLOR_TYPE;
        }
        // Walk subsequent chunks: reject animation chunks, require an IDAT, require IEND.
        long pos = 8L + 8L + ihdrLen + 4L;
        // The walk starts at byte 33, i.e. 8 signature + 8 length/type + 13 IHDR data + 4 CRC.
        boolean sawIdat = false;
        boolean sawIend = false;
        // Every chunk is at least 12 bytes, so 24576 bytes could hold about 2048 chunks. Reaching
        // 512 without IEND leaves sawIend false and yields MALFORMED.
        for (int chunks = 0; chunks < MAX_CHUNKS; chunks++) {
            // Eight bytes are needed here for the length and type fields.
            if (pos + 8 > data.length) {
                return Status.MALFORMED;
            }
            int length = readInt(data, (int) pos);
            // The length is widened as unsigned into a long, so the sum cannot overflow. A length
            // with the high bit set reads negative and is rejected.
            long next = pos + 8 + (length & 0xFFFFFFFFL) + 4;
            if (length < 0 || next > data.length) {
                return Status.MALFORMED;
            }
            if (chunkTypeIs(data, (int) pos + 4, "acTL") || chunkTypeIs(data, (int) pos + 4, "fdAT")) {
                return Status.ANIMATED;
            }
            if (chunkTypeIs(data, (int) pos + 4, "IDAT")) {
                sawIdat = true;
            }
            // Bytes after IEND are never examined.
            if (chunkTypeIs(data, (int) pos + 4, "IEND")) {
                sawIend = true;
                break;
            }
            pos = next;
        }
        // An IDAT counts only if it appears before IEND.
        if (!sawIdat || !sawIend) {
            return Status.MALFORMED;
        }
        return Status.VALID;
    }

    /** Re-encodes a dimension-proved image to canonical single-frame PNG bytes. */
    private static byte[] canonicalize(BufferedImage decoded) throws IOException {
        // Copy into a fresh canonical raster with NO inherited ancillary
        // metadata/profiles, then emit a fresh PNG encoding. This normalizes
        // losslessly-equivalent inputs (metadata/ancillary chunks stripped) to
        // one deterministic byte form.
        int[] argb = decoded.getRGB(0, 0, REQUIRED_SIZE, REQUIRED_SIZE, null, 0, REQUIRED_SIZE);
        // Every accepted color type (2, 3, 6) is re-encoded from the same ARGB pixel form, so
        // equal pixels give equal bytes and an equal hash.
        BufferedImage canonical = new BufferedImage(REQUIRED_SIZE, REQUIRED_SIZE, BufferedImage.TYPE_INT_ARGB);
        canonical.setRGB(0, 0, REQUIRED_SIZE, REQUIRED_SIZE, argb, 0, REQUIRED_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        // A missing writer becomes an IOException, which the caller reports as DECODE_FAILED.
        if (!ImageIO.write(canonical, "png", out)) {
            throw new IOException("no PNG writer available");
        }
        return out.toByteArray();
    }

    /**
     * Big-endian, as PNG stores integers; values of 2^31 or more come back negative.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static boolean chunkTypeIs(byte[] data, int offset, String type) {
        // A type field that runs past the end compares as no match instead of throwing.
        if (offset + 4 > data.length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if ((data[offset + i] & 0xFF) != type.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
