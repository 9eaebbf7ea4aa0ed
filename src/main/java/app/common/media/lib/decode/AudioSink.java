package app.common.media.lib.decode;

import app.audio.decode.PcmUtils;

import java.util.Arrays;

/**
 * The mixer: a Schroeder reverb on a mono 16-bit signal, processed in place. Four feedback combs
 * run side by side and their average goes through two allpasses; the level (0 to 1) sets how much
 * of that wet signal is added to the dry one, so level 0 leaves the signal as it is.
 */
public class AudioSink {

    private static final float[] COMB_MS = {29.7f, 37.1f, 41.1f, 43.7f};
    private static final float[] ALLPASS_MS = {5.0f, 1.7f};
    private static final float ALLPASS_GAIN = 0.7f;
    // Time for the combs to fall by 60 dB; each comb's feedback is derived from it.
    private static final float DECAY_MS = 1500f;

    private final float[][] combs;
    private final float[] combFeedback;
    private final int[] combIndex;
    private final float[][] allpasses;
    private final int[] allpassIndex;

    private volatile float level;

    public AudioSink(int sampleRate) {
        combs = new float[COMB_MS.length][];
        combFeedback = new float[COMB_MS.length];
        combIndex = new int[COMB_MS.length];
        for (int i = 0; i < COMB_MS.length; i++) {
            combs[i] = new float[(int) (COMB_MS[i] * sampleRate / 1000)];
            // -60 dB over DECAY_MS: each pass through a delay of d ms falls by 3 * d / DECAY_MS
            // decades.
            combFeedback[i] = (float) Math.pow(10, -3 * COMB_MS[i] / DECAY_MS);
        }
        allpasses = new float[ALLPASS_MS.length][];
        allpassIndex = new int[ALLPASS_MS.length];
        for (int i = 0; i < ALLPASS_MS.length; i++) {
            allpasses[i] = new float[(int) (ALLPASS_MS[i] * sampleRate / 1000)];
        }
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public float getLevel() {
        return level;
    }

    /** Clears the delay lines, so no tail of earlier sound is heard. */
    public synchronized void reset() {
        for (int i = 0; i < combs.length; i++) {
            Arrays.fill(combs[i], 0f);
            combIndex[i] = 0;
        }
        for (int i = 0; i < allpasses.length; i++) {
            Arrays.fill(allpasses[i], 0f);
            allpassIndex[i] = 0;
        }
    }

    /** Adds the reverb to the first count samples of buffer, in place. */
    public synchronized void process(short[] buffer, int count) {
        float wetLevel = level;
        for (int n = 0; n < count; n++) {
            float dry = buffer[n];

            float wet = 0;
            for (int i = 0; i < combs.length; i++) {
                float[] line = combs[i];
                float delayed = line[combIndex[i]];
                wet += delayed;
                line[combIndex[i]] = dry + combFeedback[i] * delayed;
                combIndex[i] = (combIndex[i] + 1) % line.length;
            }
            wet /= combs.length;

            for (int i = 0; i < allpasses.length; i++) {
                float[] line = allpasses[i];
                float delayed = line[allpassIndex[i]];
                // y = -g x + s[n - d], s = x + g y: a flat response, H = (-g + z^-d) / (1 - g z^-d).
                float out = -ALLPASS_GAIN * wet + delayed;
                line[allpassIndex[i]] = wet + ALLPASS_GAIN * out;
                allpassIndex[i] = (allpassIndex[i] + 1) % line.length;
                wet = out;
            }

            buffer[n] = PcmUtils.toShortClamped(dry + wetLevel * wet);
        }
    }
}
