/*
 * Two-oscillator FM operator: the modulator runs at the note frequency times the preset's
 * frequencyRatio, and its envelope-weighted output is added to the carrier's phase.
 */
package jp.co.talvatix.picopiconv.synth;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

public class FmOperator extends Operator {
    public FmOperator(SynthPreset.PresetParams preset, EnvelopeTable carEnv, EnvelopeTable modEnv, float baseFreq, int sampleRate) {
        super(preset.releaseTime, baseFreq, sampleRate);
        this.preset = preset;
        carrier = new Oscillator(carEnv);
        modulator = new Oscillator(modEnv);
    }

    @Override
    void noteOn(Synthesizer.NoteEvent e, float baseFreq, int note) {
        super.noteOn(e, baseFreq, note);
        // Note 69 sounds at baseFreq; e.g. 440 and note 81 give 880. The event is only passed on
        // to the base method.
        float freq = baseFreq * (float)Math.pow(2, (note - 69) / 12.0f);
        carrier.setFrequency(freq);
        modulator.setFrequency(freq * preset.frequencyRatio);
    }

    @Override
    float sampleAt(int sample) {
        float mod = modulator.sampleAt(sample);
        return carrier.sampleAtWithPhase(sample, mod);
    }

    private SynthPreset.PresetParams preset;
    private Oscillator carrier;
    private Oscillator modulator;
}
