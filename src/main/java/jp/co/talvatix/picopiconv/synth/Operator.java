/*
 * Base for operators that produce one note's waveform as a function of the sample index since
 * note-on. Its Oscillator pairs a frequency with an EnvelopeTable's attack gain and reads a
 * SineTable that all operators share, created by the first constructor; release and baseFreq are
 * not stored. setFrequency must be called before sampling. Phase is computed from the index rather
 * than accumulated, so samples can be read in any order.
 */
package jp.co.talvatix.picopiconv.synth;

import app.audio.engine.core.wave.SineTable;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

abstract public class Operator {
    public Operator(float release, float baseFreq, int sampleRate) {
        this.sampleRate = sampleRate;
        if  (sineTable == null)
            sineTable = new SineTable();
    }

    void noteOn(Synthesizer.NoteEvent e, float baseFreq, int note) {
    }

    abstract float sampleAt(int sample);

    class Oscillator {
        Oscillator(EnvelopeTable envelope) {
            this.envelope = envelope;
        }

        public float sampleAt(int sample) {
            return envelope.getAttackGain(sample) * sineTable.sin(phaseStep * sample);
        }

        public float sampleAtWithPhase(int sample, float phase) {
            return envelope.getAttackGain(sample) * sineTable.sin(phaseStep * sample + phase);
        }

        void setFrequency(float freq) {
            frequency = freq;
            phaseStep = 2f * (float)Math.PI * frequency / sampleRate;
        }

        private float frequency = 0f;
        private float phaseStep = 0f;
        private EnvelopeTable envelope;
    }

    private int sampleRate;
    private static SineTable sineTable;
}
