/*
 * Plays simple waveforms from precomputed looping tables, one per note 21 to 108. Each table is
 * generated once at construction in a 1.5-second temporary buffer. It is trimmed to whole periods
 * (whole steps for noise) that add up to at least one second. render reads the table modulo its
 * length, applies a shared envelope of 50 ms attack, full sustain and 50 ms release, and mixes the
 * result into the output buffer with clamping.
 */
package jp.co.talvatix.picopiconv.synth;

import app.audio.decode.PcmUtils;
import app.util.DebugLog;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

public class OscillatorVoice  extends Voice {
    public enum Waveform {
        SINE,
        PULSE_1_1,
        PULSE_1_3,
        PULSE_1_7,
        SAW,
        TRI,
        NOISE
    };

    class Wave {
        short[] data;
    };

    public OscillatorVoice(Waveform wave, float pitch, int sampleRate) {
        super(sampleRate);

        waves = new Wave[128];
        // Attack 0.05 s with no decay and sustain 1: the attack table ends after about 2205
        // samples at 44100 Hz, and the gain stays at 1 after it.
        envelope = new EnvelopeTable(0.05f, 0f, 1f, 0.05f, getSampleRate());

        for (int i = MIN_NOTE; i <= MAX_NOTE; i++) {
            // Equal temperament with note 69 at pitch.
            float freq = pitch * (float)Math.pow(2, (i - 69) / 12.0f);
            waves[i] = createWave(freq, wave);
        }
    }

    /**
     * The release curve starts at the gain this note's attack reached rather than jumping back to
     * 1.
     */
    private float envelopeValue(int sample, int endOfAttack) {
        if (sample < endOfAttack) {
            return envelope.getAttackGain(sample);
        }
        return envelope.getAttackGain(Math.max(endOfAttack - 1, 0)) * envelope.getReleaseGain(sample - endOfAttack);
    }

    private Wave createWave(float freq, Waveform waveform) {
        short[] wave = null;
        switch(waveform) {
            case SINE:
                wave = generateSine(freq, getSampleRate());
                break;
            case SAW:
                wave = generateSaw(freq, getSampleRate());
                break;
            case TRI:
                wave = generateTriangle(freq, getSampleRate());
                break;
            case PULSE_1_1:
                wave = generatePulse(freq, getSampleRate(), 0.5f);
                break;
            case PULSE_1_3:
                wave = generatePulse(freq, getSampleRate(), 0.25f);
                break;
            case PULSE_1_7:
                wave = generatePulse(freq, getSampleRate(), 0.125f);
                break;
            case NOISE:
                wave = generateNoise(freq, getSampleRate());
                break;
            default:
                DebugLog.flush();
                break;
        }
        Wave newWave = new Wave();
        newWave.data = wave;
        return newWave;
    }

    private short[] generateTriangle(float freq, int sampleRate) {
        // Samples per half cycle, e.g. 44100 at 441 Hz gives 50.
        float samplesPerHalfPeriod = 1f / freq * sampleRate / 2f;
        // Each half period is split into 16 equal steps, e.g. 3.125 samples each at 441 Hz and
        // 44100.
        float samplesPerStep = samplesPerHalfPeriod / 16;
        float targetLength = sampleRate;
        short []tempsamp = new short[(int) (1.5f * targetLength)];
        // Steps of 9830 / 15, so the sixteen levels run from 4915 down to -4915.
        float stepValue = 655.3333f;
        int samplePos = 0;
        float lastSamplePos = 0;
        while (samplePos < tempsamp.length) {
            float midSamplePos = lastSamplePos + samplesPerHalfPeriod;
            // falling half: 16 steps down from the positive peak
            float sampleValue = 4915f;
            for (int i = 0; i < 16; i++) {
                // Positions are compared against float boundaries, so fractional step lengths
                // spread their rounding across the cycle instead of accumulating it.
                while (samplePos < (i + 1) * samplesPerStep + lastSamplePos) {
                    tempsamp[samplePos] = (short)sampleValue;
                    samplePos++;
                }
                sampleValue -= stepValue;
            }
            lastSamplePos = midSamplePos + samplesPerHalfPeriod;
            // rising half: 16 steps up from the negative peak
            sampleValue = -4915f;
            for (int i = 0; i < 16; i++) {
                while (samplePos < (i + 1) * samplesPerStep + midSamplePos) {
                    tempsamp[samplePos] = (short)sampleValue;
                    samplePos++;
                }
                sampleValue += stepValue;
            }
            // Stops only after a complete cycle once one second is filled, so the table loops
            // without a break.
            if (samplePos >= targetLength) break;
        }
        short []data = new short[samplePos];
        System.arraycopy(tempsamp, 0, data, 0, samplePos);
        return data;
    }


    private short[] generatePulse(float freq, int sampleRate, float dutyCycle) {
        float samplesPerPeriod = 1f / freq * sampleRate;
        // E.g. 440 Hz at 44100 gives a 100.23-sample period; duty 0.25 makes about 25 samples high
        // and 75 low.
        float onTime = samplesPerPeriod * dutyCycle;
        float offTime = samplesPerPeriod * (1 - dutyCycle);
        float targetLength = sampleRate;
        short []tempsamp = new short[(int) (1.5f * targetLength)];
        int samplePos = 0;
        float lastSamplePos = 0;
        while (samplePos < tempsamp.length) {
            // Running float positions keep the average period exact even though each edge falls on
            // a whole sample.
            lastSamplePos += onTime;
            while (samplePos < lastSamplePos)
                tempsamp[samplePos++] = 4915;
            lastSamplePos += offTime;
            while (samplePos < lastSamplePos)
                tempsamp[samplePos++] = -4915;
            if (samplePos >= targetLength) break;
        }
        short []data = new short[samplePos];
        System.arraycopy(tempsamp, 0, data, 0, samplePos);
        return data;
    }

    private short[] generateNoise(float freq, int sampleRate) {
        // The register is clocked four times per period of freq, e.g. every 25 samples at 441 Hz
        // and 44100.
        float samplesPerStep = 1f / freq * sampleRate / 2f / 2f;
        float targetLength = sampleRate;
        short []tempsamp = new short[(int) (1.5f * targetLength)];
        int lfsr = 1 << 15;
        int sampleValue;
        int samplePos = 0;
        float lastSamplePos = 0;
        while (samplePos < tempsamp.length) {
            lastSamplePos += samplesPerStep;
            // 16-bit shift register: shift right, then feed bit 0 xor bit 1 of the shifted value into bit 15
            int shifted = (lfsr >> 1) & 0xffff;
            int feedback = ((shifted >> 1) ^ shifted) & 0x1;
            lfsr = (shifted | (feedback << 15)) & 0xffff;
            // From the starting value 0x8000, the first clock gives 0x4000, whose bit 0 is clear,
            // so the first step is -4915.
            sampleValue = (lfsr & 0x1) == 1 ? 4915 : -4915;
            while (samplePos < lastSamplePos)
                tempsamp[samplePos++] = (short)sampleValue;
            if (samplePos >= targetLength) break;
        }
        short []data = new short[samplePos];
        System.arraycopy(tempsamp, 0, data, 0, samplePos);
        return data;
    }

    private short[] generateSaw(float freq, int sampleRate) {
        float samplesPerPeriod = 1f / freq * sampleRate;
        float maxValue = 4915f;
        float minValue = -4915f;
        float valueRange = maxValue - minValue;
        // Each sample drops by range / period, e.g. about 98.3 per sample at 441 Hz and 44100.
        float stepValue = valueRange / samplesPerPeriod;
        float targetLength = sampleRate;
        short [] tempsamp = new short[(int)(1.5f * targetLength)];
        int direction = -1;
        float lastSamplePos = 0;
        int samplePos = 0;
        while (samplePos < tempsamp.length) {
            lastSamplePos += samplesPerPeriod;
            // Resetting to maxValue at each period start gives the falling ramp its jump back up.
            float sampleValue = maxValue;
            while (samplePos < lastSamplePos) {
                tempsamp[samplePos++] = (short)sampleValue;
                sampleValue += direction * stepValue;
            }
            if (samplePos >= targetLength) break;
        }
        short []data = new short[samplePos];
        System.arraycopy(tempsamp, 0, data, 0, samplePos);

        return data;
    } //generateSaw

    private short[] generateSine (float freq, int sampleRate) {
        double endPhase = 2 * Math.PI;
        float phase = 0f;
        // Phase advances by 2 pi freq / sampleRate each sample.
        float sampleStep = 1f / sampleRate;
        float targetLength = sampleRate;
        short []tempsamp = new short[(int) (1.5f * targetLength)];
        int samplePos = 0;
        while (true)
        {
            tempsamp[samplePos++] = (short) (Math.sin(phase) * 4915.0503f);
            phase += sampleStep * freq * 2f * (float) Math.PI;
            // The length is checked only at a cycle boundary, so the loop always ends just after a
            // full cycle past one second.
            if (phase >= endPhase)
            {
                // index of the sample just written
                if (samplePos - 1 >= targetLength) break;
                while (phase > endPhase) phase -= endPhase;
            }
        }

        short []data = new short[samplePos];
        System.arraycopy(tempsamp, 0, data, 0, samplePos);

        return data;
    }

    @Override
    public void render(Synthesizer.NoteEvent e, int sampleRate, long offset, short[] buf, int bufSize) {
        Wave w = waves[e.note];
        // Notes outside 21 to 108 have no wave and render nothing.
        if (w == null)  return;

        float voiceVolume = PcmUtils.fadeGain(getVolume());

        // The attack part of the envelope spans the note's length; end adds 0.05 s for the
        // release, matching the release table.
        int endOfAttack = (int)(e.length * sampleRate);
        int start = (int)((long)(e.start * sampleRate) - offset);
        int end = (int)((e.length + 0.05f) * sampleRate);
        float volume = e.volume * voiceVolume;
        short[] data = w.data;
        int length = data.length;
        // A non-negative start means the note begins inside this buffer.
        if (start >= 0) {
            for (int i = 0; i < end; i++) {
                // Samples past bufSize are left for later calls with a larger offset.
                if (start + i >= bufSize) break;
                // envelopeValue switches to the release curve at endOfAttack, and i % length loops
                // the table.
                float envelope = envelopeValue(i, endOfAttack) * volume;
                float sample = envelope * data[i % length];
                buf[start + i] = PcmUtils.clampAdd(buf[start + i], sample);
            }
        } else {
            // Starting at -start skips samples already rendered in earlier buffers.
            for (int i = -start; i < end; i++) {
                if (start + i >= bufSize) break;
                float envelope = envelopeValue(i, endOfAttack) * volume;
                float sample = envelope * data[i % length];
                buf[start + i] = PcmUtils.clampAdd(buf[start + i], sample);
            }
        }
    }

    private Wave [] waves;
    private EnvelopeTable envelope;

    private static final int MIN_NOTE = 21;
    private static final int MAX_NOTE = 108;
}
