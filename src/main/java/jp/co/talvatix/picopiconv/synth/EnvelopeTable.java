/*
 * Precomputes attack-decay and release gain curves as per-sample tables for one sample rate. The
 * attack table covers attack plus decay seconds. It rises as 1 - exp(-5t/attack), then falls
 * exponentially toward the sustain level, and past its end getAttackGain returns the sustain
 * level. The release table falls from 1 as exp(-5t/release); getReleaseGain returns 0 past its
 * end, or for every index when release is 0.
 */
package jp.co.talvatix.picopiconv.synth;

public class EnvelopeTable {
    public EnvelopeTable(float attack, float decay, float sustain, float release, int sampleRate) {
        sustainLevel = sustain;
        float rate = sampleRate;

        int attackSamples = (int)((attack + decay) * sampleRate);
        attackTable = new float[attackSamples];
        for (int i = 0; i < attackSamples; i++) {
            float t = i / rate;
            // The attack != 0 check avoids dividing by zero; with attack 0, every sample takes the
            // decay branch.
            if (t < attack && attack != 0)
                attackTable[i] = 1 - (float)Math.exp(INV_DECAY_FACTOR * t / attack);
            else if (decay != 0)
                attackTable[i] = sustainLevel + (1 - sustainLevel)  * (float)Math.exp(INV_DECAY_FACTOR * (t - attack) / decay);
            else
                attackTable[i] = sustainLevel;
        }

        if (release != 0) {
            int releaseSamples = (int) (sampleRate * release);
            releaseTable = new float[releaseSamples];
            for (int i = 0; i < releaseSamples; i++) {
                float t = i / rate;
                releaseTable[i] = (float) Math.exp(INV_DECAY_FACTOR * t / release);
            }
        } else {
            releaseTable = new float[0];
        }
    }

    public float getAttackGain(int index) {
        return index < attackTable.length ? attackTable[index] : sustainLevel;
    }

    public float getReleaseGain(int index) {
        return index < releaseTable.length ? releaseTable[index] : 0f;
    }

    private float[] attackTable;
    private float[] releaseTable;
    private float sustainLevel;

    private static final float INV_DECAY_FACTOR = -5f;
}
