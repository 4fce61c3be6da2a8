// Stand-in for Simple Voice Chat's OpusDecoder: turns the stand-in encoder's little-endian bytes back into PCM (see README).
package de.maxhenkel.voicechat.api.opus;

public class OpusDecoder {
    private boolean closed;

    public short[] decode(byte[] data) {
        if (closed) throw new IllegalStateException("decoder is closed");
        short[] pcm = new short[data.length / 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8));
        return pcm;
    }

    public void close() {
        closed = true;
    }
}
