/*
 * Supplies FM parameter sets, with each factory returning a new PresetParams. All three presets
 * use zero attack and zero sustain, so carrier and modulator decay to silence. They differ in
 * decay and release times and in the modulator-to-carrier frequency ratio.
 */
package jp.co.talvatix.picopiconv.synth;

/**
 * Holds only preset factories; the voice super constructor gets a sample rate of 0.
 */
abstract public class SynthPreset extends Voice {
    protected SynthPreset() {
        super(0);
    }

    public static class PresetParams {
        float attackTime;
        float decayTime;
        float sustainLevel;
        float releaseTime;

        float modAttackTime;
        float modDecayTime;
        float modSustainLevel;
        float modReleaseTime;

        /**
         * Modulator frequency as a multiple of the carrier's note frequency.
         */
        float frequencyRatio;
    }

    public static PresetParams createSustainPreset() {
        PresetParams p = new PresetParams();
        // Zero attack sends EnvelopeTable straight to the decay curve, starting at gain 1.
        p.attackTime = 0f;
        p.decayTime = 1f;
        p.sustainLevel = 0f;
        // Operators read only attack gains, so release times here only size the release tables.
        p.releaseTime = 1f;

        p.modAttackTime = 0f;
        p.modDecayTime = 1f;
        p.modSustainLevel = 0f;
        p.modReleaseTime = 1f;

        p.frequencyRatio = 14;
        return p;
    }

    public static PresetParams createBellPreset() {
        PresetParams p = new PresetParams();
        p.attackTime = 0f;
        p.decayTime = 4f;
        p.sustainLevel = 0f;
        p.releaseTime = 1f;

        p.modAttackTime = 0f;
        p.modDecayTime = 2f;
        p.modSustainLevel = 0f;
        p.modReleaseTime = 2f;

        p.frequencyRatio = 1f;
        return p;
    }

    public static PresetParams createTubularPreset() {
        PresetParams p = new PresetParams();
        p.attackTime = 0f;
        p.decayTime = 4f;
        p.sustainLevel = 0f;
        p.releaseTime = 0.1f;

        p.modAttackTime = 0f;
        p.modDecayTime = 2f;
        p.modSustainLevel = 0f;
        p.modReleaseTime = 2f;

        p.frequencyRatio = 3.5f;
        return p;
    }
}
