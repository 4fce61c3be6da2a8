/*
 * Doubles the sample rate of 16-bit PCM by linear interpolation. Each input sample is written
 * after the rounded midpoint between it and the sample before it. The last sample is kept across
 * calls, so consecutive chunks of one stream join smoothly; call reset() before starting a new
 * stream.
 */
package com.daltaren.minecoloniesai.voice;

public final class Pcm24kTo48kResampler {
    private boolean hasPrevious;
    private short previousSample;

    public short[] resample(short[] input24k) {
        if (input24k == null || input24k.length == 0) {
            return new short[0];
        }
        short[] output = new short[input24k.length * 2];
        int outIndex = 0;
        for (short current : input24k) {
            // The first sample after a reset has no predecessor, so its midpoint is the sample
            // itself. Otherwise, with a previous sample of 100 and a current one of 201, the
            // midpoint is 150.5, which rounds to 151. The sum is an int, so it cannot overflow
            // short.
            int prior = hasPrevious ? previousSample : current;
            output[outIndex++] = (short) Math.round((prior + current) / 2.0F);
            output[outIndex++] = current;
            hasPrevious = true;
            previousSample = current;
        }
        return output;
    }

    public void reset() {
        hasPrevious = false;
        previousSample = 0;
    }
}
