/*
 * Models one damped mass-spring resonator tuned to a given frequency and measures how strongly an
 * audio signal excites it. processBlock calls step once per sample with the difference between
 * successive input samples, scaled by 1/Short.MAX_VALUE, and averages the energies step returns.
 * getLevel then reads that mean divided by the frequency. Position, velocity and the last input
 * sample carry over between blocks.
 */
package jp.co.talvatix.picopiconv.resonance;

public class Resonator {
    public Resonator(float frequency, int sampleRate) {
        this.frequency = frequency;
        this.sampleRate = sampleRate;
        invSampleRate = 1f / this.sampleRate;

        // (2 * rate * sin(pi * f / rate))^2 * m: the semi-implicit Euler step below then resonates
        // at f; (2 * pi * f)^2 * m would put it higher, e.g. a 439 Hz one at about 440 Hz.
        double warped = 2 * this.sampleRate * Math.sin(Math.PI * this.frequency / this.sampleRate);
        stiffness = (float) (warped * warped * MASS);

        position = velocity = 0;
        lastSample = 0;

        scale = this.frequency;
    }

    private void resetIfNaN() {
        if (Float.isNaN(meanEnergy)) {
            level = meanEnergy = velocity = position = 0;
        }
    }

    public float getLevel() {
        return level;
    }

    /**
     * Semi-implicit Euler: velocity is updated first and position uses the new velocity. Returns
     * kinetic plus spring energy, with mass taken as 1.
     */
    public float step(float force) {
        velocity += (-stiffness * position + 10000 * force - DAMPING * velocity) * TIMESTEP * invSampleRate;
        position += invSampleRate * velocity;
        return 0.5f * stiffness * position * position + 0.5f * velocity * velocity;
    }

    public void processBlock(float[] data) {
        int samples = data.length;
        // The first difference reaches back to the previous block's last sample, so consecutive
        // blocks join without a jump.
        float meanEnergy = step((data[0] - lastSample) * (1f / Short.MAX_VALUE));
        for (int i = 0; i < samples - 1; i++) {
            meanEnergy += step((data[i + 1] - data[i]) * (1f / Short.MAX_VALUE));
        }
        lastSample = data[samples - 1];
        this.meanEnergy = meanEnergy / samples;
        level = this.meanEnergy / scale;
        resetIfNaN();
    }

    private float frequency;
    private int sampleRate;
    private float invSampleRate;
    private float stiffness;
    private float position;
    private float velocity;
    private float lastSample;
    private float scale;
    private float meanEnergy;
    private float level;

    private static final float TIMESTEP = 1.0f;
    private static final float DAMPING = 18.0f;
    private static final float MASS = 1.0f;
}
