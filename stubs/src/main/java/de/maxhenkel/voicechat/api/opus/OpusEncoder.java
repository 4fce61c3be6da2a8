// Stand-in for Simple Voice Chat's OpusEncoder: "encodes" PCM as raw little-endian 16-bit bytes (see README).
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
    private boolean closed;

    public byte[] encode(short[] pcm) {
        if (closed) throw new IllegalStateException("encoder is closed");
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            out[i * 2] = (byte) pcm[i];
            out[i * 2 + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }

    public void close() {
        closed = true;
    }
}
