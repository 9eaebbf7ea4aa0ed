/*
 * Estimates which notes are sounding in a stream of 16-bit samples. process collects input into a
 * 4096-sample buffer, filters it down by four to 1024 samples and runs that block through one
 * Resonator per note 21 to 105, each at a quarter of the sample rate. After each block it averages
 * the resonator levels and smooths that mean across blocks. A note is marked active when its level
 * is at least 3.5 times the smoothed mean and not below 1e-3. A partly filled buffer carries over
 * between calls.
 */
package jp.co.talvatix.picopiconv.resonance;

import app.audio.decode.PcmUtils;

public class ResonatorBank {
    private float baseFrequency;
    private int sampleRate;

    private Resonator[] resonators;
    private boolean[] active;

    private float[] coefficients;
    private float[] buffer;
    private int bufferPos;
    private float[] blockBuffer;

    private float smoothedLevel;

    public ResonatorBank(float baseFrequency, int sampleRate) {
        this.baseFrequency = baseFrequency;
        this.sampleRate = sampleRate;

        // Indexed by MIDI note number; only notes 21 to 105 get a Resonator, so callers should
        // check isValidNote before getEnergy.
        resonators = new Resonator[128];
        active = new boolean[128];
        for (int note = MIN_NOTE; note <= MAX_NOTE; note++) {
            // Equal temperament with note 69 at baseFrequency; e.g. 440 gives 220 for note 57.
            float freq = baseFrequency * (float)Math.pow(2, (note-69)/12f);
            resonators[note] = new Resonator(freq, sampleRate/OVERSAMPLING);
        }

        // Nyquist frequency of the decimated stream, e.g. 5512.5 Hz at 44100; the kernel is read
        // at indices 0 to 4 below.
        float cutoff = sampleRate / (float) OVERSAMPLING / 2f;
        coefficients = PcmUtils.sincKernel(cutoff, sampleRate, 2);

        buffer = new float [OVERSAMPLING * ACC_SAMPLES];
        bufferPos = 0;
        blockBuffer = new float[ACC_SAMPLES];

        smoothedLevel = 0;
    }

    public float getEnergy(int note) {
        return resonators[note].getLevel();
    }

    public void process(short[] data, int samples) {
        int pos = 0;

        while (pos < samples) {
            while (bufferPos < buffer.length && pos < samples)
                buffer[bufferPos++] = data[pos++];
            if (bufferPos >= buffer.length) {
                // simple decimation filter
                for (int i = 0; i < ACC_SAMPLES-1; i++) {
                    // Each output sample weights five inputs starting at i * 4, so it overlaps the
                    // next group by one; the last output uses four so it stays inside the buffer.
                    blockBuffer[i] =
                            coefficients[0] * buffer[i * OVERSAMPLING + 0] +
                                    coefficients[1] * buffer[i * OVERSAMPLING + 1] +
                                    coefficients[2] * buffer[i * OVERSAMPLING + 2] +
                                    coefficients[3] * buffer[i * OVERSAMPLING + 3] +
                                    coefficients[4] * buffer[i * OVERSAMPLING + 4];
                }
                blockBuffer[ACC_SAMPLES - 1] =
                        coefficients[0] * buffer[(ACC_SAMPLES - 1) * OVERSAMPLING + 0] +
                                coefficients[1] * buffer[(ACC_SAMPLES - 1) * OVERSAMPLING + 1] +
                                coefficients[2] * buffer[(ACC_SAMPLES - 1) * OVERSAMPLING + 2] +
                                coefficients[3] * buffer[(ACC_SAMPLES - 1) * OVERSAMPLING + 3];

                for (int i = MIN_NOTE; i <= MAX_NOTE; i++) {
                    resonators[i].processBlock(blockBuffer);
                }
                bufferPos = 0;

                float level = 0;
                int total = 0;
                for (int i = MIN_NOTE; i <= MAX_NOTE; i++) {
                    float levelTmp = resonators[i].getLevel();
                    if (Float.isNaN(levelTmp))
                        continue;
                    total++;
                    level+= levelTmp;
                }
                level = level / total;
                // Exponential smoothing; e.g. a steady mean of 1 starting from 0 gives 0.4, then
                // 0.64.
                smoothedLevel = smoothedLevel * 0.6f + level * 0.4f;
                float threshold = 3.5f * smoothedLevel;
                for (int i = MIN_NOTE; i <= MAX_NOTE; i++) {
                    level = resonators[i].getLevel();
                    if (level < 1e-3f) {
                        active[i] = false;
                    } else {
                        active[i] = level >= threshold;
                    }
                }
            }
        }
    }

    public boolean isValidNote(int note) {
        return MIN_NOTE <= note && note <= MAX_NOTE;
    }

    public boolean isActive(int note) {
        return active[note];
    }

    private static final int OVERSAMPLING = 4;
    private static final int ACC_SAMPLES = 1024;
    private static final int MIN_NOTE = 21;
    private static final int MAX_NOTE = 105;
}
