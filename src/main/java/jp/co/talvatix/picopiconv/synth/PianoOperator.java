/*
 * Piano-like operator made of two FM pairs with separate presets and envelopes, both tuned to the
 * same note. sampleAt adds the two pairs, so its output can reach twice the range of one pair.
 */
package jp.co.talvatix.picopiconv.synth;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

public class PianoOperator extends Operator {

    public PianoOperator(SynthPreset.PresetParams preset, EnvelopeTable carEnv, EnvelopeTable modEnv,
                         SynthPreset.PresetParams preset1, EnvelopeTable car1Env, EnvelopeTable mod1Env,
                         float baseFreq, int sampleRate) {
        super(preset.releaseTime, baseFreq, sampleRate);
        this.preset = preset;
        carrier = new Oscillator(carEnv);
        modulator = new Oscillator(modEnv);
        this.secondPreset = preset1;
        secondCarrier = new Oscillator(car1Env);
        secondModulator = new Oscillator(mod1Env);
    }

    @Override
    void noteOn(Synthesizer.NoteEvent e, float baseFreq, int note) {
        super.noteOn(e, baseFreq, note);
        float freq = baseFreq * (float)Math.pow(2f, (note - 69) / 12.0f);
        carrier.setFrequency(freq);
        // Each modulator runs at the note frequency times its own preset's ratio; e.g. FmVoice
        // passes the bell preset (ratio 1) first and the sustain preset (ratio 14) second.
        modulator.setFrequency(freq * preset.frequencyRatio);
        secondCarrier.setFrequency(freq);
        secondModulator.setFrequency(freq * secondPreset.frequencyRatio);
    }

    @Override
    float sampleAt(int sample) {
        float mod = modulator.sampleAt(sample);
        float car  = carrier.sampleAtWithPhase(sample, mod);
        float mod1 = secondModulator.sampleAt(sample);
        float car1 = secondCarrier.sampleAtWithPhase(sample, mod1);
        return car + car1;
    }

    private SynthPreset.PresetParams preset;
    private Oscillator carrier;
    private Oscillator modulator;
    private SynthPreset.PresetParams secondPreset;
    private Oscillator secondCarrier;
    private Oscillator secondModulator;
}
