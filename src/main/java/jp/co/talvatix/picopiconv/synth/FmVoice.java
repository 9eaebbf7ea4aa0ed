/*
 * Prerenders FM notes into 16-bit sample tables at construction and mixes them into output buffers
 * on render. The constructor renders the operator for every sixth note from 21, for at least two
 * seconds and up to the next downward zero crossing. The five notes after each rendered note share
 * its table and replay it faster by their frequency ratio. render looks up the note's table,
 * resamples it by nearest index, fades the last ten samples and adds the result into the buffer
 * with clamping.
 */
package jp.co.talvatix.picopiconv.synth;

import app.audio.decode.PcmUtils;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

public class FmVoice extends Voice {

    public enum FmType {
        FM_TUBULAR,
        FM_PIANO
    }

    /**
     * Note table: data may be shared between notes, length is the number of valid samples, and
     * pitchRatio is the playback speed relative to the rendered note.
     */
    class Sample {
        short[] data;
        int length;
        float pitchRatio;
    }

    public FmVoice(FmType type, float baseFreq, int sampleRate) {
        super(sampleRate);

        Operator op;

        if (type == FmType.FM_TUBULAR) {
            op = createTubularOperator(baseFreq);
        } else {
            op = createPianoOperator(baseFreq);
        }


        Sample baseSample = null;
        // Minimum sample length is two seconds at the sample rate; tempsamp leaves twice that
        // for finding a zero crossing.
        int sampleLen = (int)(getSampleRate() * 2f);
        short[] tempsamp = new short[sampleLen * 2];
        float baseNoteFreq = 0f;

        for (int i = MIN_NOTE; i <= MAX_NOTE; i++) {
            float freqRatio = (float)Math.pow(2, (i - 69) / 12.0f);
            float freq = freqRatio * baseFreq;
            // The rendered notes are 21, 27, ..., 105; notes 106 to 108 reuse the table of note
            // 105 at higher ratios.
            if ((i - MIN_NOTE) % 6 == 0) {
                // A null event works here because the operators' noteOn does not read it.
                op.noteOn(null, baseFreq, i);
                float sample;
                float lastSample = 0f;
                int j = 0;
                while (true) {
                    sample = op.sampleAt(j) * 4915.0503f;
                    // stop at the first downward zero crossing after the minimum length
                    if (j >= sampleLen && lastSample >= 0 && sample <= 0)
                        break;
                    tempsamp[j++] = (short)sample;
                    lastSample = sample;
                }
                baseSample = new Sample();
                baseSample.length = j;
                baseSample.data = new short[baseSample.length];
                System.arraycopy(tempsamp, 0, baseSample.data, 0, baseSample.length);
                baseSample.pitchRatio = 1;
                noteSamples[i] = baseSample;
                baseNoteFreq = freq;
            } else {
                Sample newSample = new Sample();
                newSample.data = baseSample.data;
                newSample.length = baseSample.length;
                // E.g. note 22 plays note 21's table at 2^(1/12), about 1.059 times speed.
                newSample.pitchRatio = freq / baseNoteFreq;
                noteSamples[i] = newSample;
            }
        }
    }

    private Operator createPianoOperator(float baseFreq) {
        SynthPreset.PresetParams bellPreset = SynthPreset.createBellPreset();
        EnvelopeTable carBellEnv = new EnvelopeTable(bellPreset.attackTime,
                bellPreset.decayTime, bellPreset.sustainLevel, bellPreset.releaseTime, getSampleRate());
        EnvelopeTable modBellEnv = new EnvelopeTable(bellPreset.modAttackTime,
                bellPreset.modDecayTime, bellPreset.modSustainLevel, bellPreset.modReleaseTime, getSampleRate());
        SynthPreset.PresetParams susPreset = SynthPreset.createSustainPreset();
        EnvelopeTable carSusEnv = new EnvelopeTable(susPreset.attackTime,
                susPreset.decayTime, susPreset.sustainLevel, susPreset.releaseTime, getSampleRate());
        EnvelopeTable modSusEnv = new EnvelopeTable(susPreset.modAttackTime,
                susPreset.modDecayTime, susPreset.modSustainLevel, susPreset.modReleaseTime, getSampleRate());
        return new PianoOperator(bellPreset, carBellEnv, modBellEnv, susPreset, carSusEnv, modSusEnv, baseFreq, getSampleRate());
    }

    private Operator createTubularOperator(float baseFreq) {
        SynthPreset.PresetParams tubular = SynthPreset.createTubularPreset();
        EnvelopeTable carEnv = new EnvelopeTable(tubular.attackTime,
                tubular.decayTime, tubular.sustainLevel, tubular.releaseTime, getSampleRate());
        EnvelopeTable modEnv = new EnvelopeTable(tubular.modAttackTime,
                tubular.modDecayTime, tubular.modSustainLevel, tubular.modReleaseTime, getSampleRate());
        return new FmOperator(tubular, carEnv, modEnv, baseFreq, getSampleRate());
    }

    @Override
    public void render(Synthesizer.NoteEvent e, int sampleRate, long offset, short[] buf, int bufSize) {

        // Notes outside 21 to 108 have no table and render nothing.
        Sample s = noteSamples[e.note];
        if (s == null) return;

        float voiceVolume = PcmUtils.fadeGain(getVolume());

        // start is the note's first sample relative to this buffer, so it is negative when the
        // note began in an earlier buffer.
        int start = (int)((long)(e.start * sampleRate) - offset);
        int length = (int)(e.length * sampleRate);
        float volume = e.volume * voiceVolume;
        float damp = 1;
        short[] data = s.data;
        float sampleLen = s.length;
        float pitchRatio = s.pitchRatio;
        // Caps length so that index (int)(i * pitchRatio) stays below the table length; e.g. an
        // 88200-sample table at ratio 1.5 allows 58800 samples.
        length = Math.min(length, (int)(sampleLen / pitchRatio));
        if (start >= 0) {
            for (int i = 0; i < length; i++) {
                if (start + i >= bufSize) break;
                // Each of the last ten samples is multiplied by a further 0.7, so the final one is
                // scaled by about 0.028.
                if (i >= length - 10) damp *= 0.7f;
                float sample = damp * volume * data[(int)(i * pitchRatio)];
                buf[start + i] = PcmUtils.clampAdd(buf[start + i], sample);
            }
        } else {
            // Skips the samples already written into earlier buffers.
            for (int i = -start; i < length; i++) {
                if (start + i >= bufSize) break;
                if (i >= length - 10) damp *= 0.7f;
                float sample = damp * volume * data[(int)(i * pitchRatio)];
                buf[start + i] = PcmUtils.clampAdd(buf[start + i], sample);
            }
        }
    }

    Sample[] noteSamples = new Sample[128];

    private static final int MIN_NOTE = 21;
    private static final int MAX_NOTE = 108;
}
