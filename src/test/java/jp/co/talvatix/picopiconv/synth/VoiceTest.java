/*
 * Renders Synthesizer notes the way the player reads them, block after block into a zeroed buffer.
 * It checks pitch by autocorrelation and timing by which samples are zero. voice polls for up to
 * 20 s until setup is done and the chosen wave is current, and fails after that.
 */
package jp.co.talvatix.picopiconv.synth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

import org.junit.Test;

/** The voices as the player reads them: Synthesizer.renderNotes, block after block. */
public class VoiceTest {

    private static final int RATE = 44100;

    private static Synthesizer voice(Synthesizer.Waveform wave) {
        Synthesizer synth = new Synthesizer();
        synth.setGain(1f);
        synth.setWaveform(RATE, 440f, wave);
        long end = System.currentTimeMillis() + 20000;
        while (!synth.isSetupDone() || synth.getCurrentWave() != wave) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.yield();
        }
        return synth;
    }

    private static short[] render(Synthesizer synth, int samples, int block) {
        short[] out = new short[samples];
        short[] buffer = new short[block];
        for (int at = 0; at < samples; at += block) {
            java.util.Arrays.fill(buffer, (short) 0);
            synth.renderNotes(RATE, at, buffer, block);
            // The last block may run past the end: at 1024 per block, 44100 samples end with a
            // block starting at 44032, of which 68 samples are kept.
            System.arraycopy(buffer, 0, out, at, Math.min(block, samples - at));
        }
        return out;
    }

    /** The lag, in samples, at which the signal best matches itself: its period. */
    private static int period(short[] s, int from) {
        int best = 0;
        double bestSum = 0;
        // At 44100, lags 40 to 199 cover pitches from about 1100 Hz down to 222 Hz. The window is
        // 4410 samples (0.1 s), and from + 4410 + 199 must stay within the array.
        for (int lag = 40; lag < 200; lag++) {
            double sum = 0;
            for (int i = from; i < from + 4410; i++) {
                sum += (double) s[i] * s[i + lag];
            }
            if (sum > bestSum) {
                bestSum = sum;
                best = lag;
            }
        }
        return best;
    }

    @Test
    public void oscillatorNoteGoesOnAcrossBlocksAndEndsAfterItsRelease() {
        Synthesizer synth = voice(Synthesizer.Waveform.SINE);
        synth.addNote(0, 69, 0.5f, 0.3f, 1f, 1f);
        short[] whole = render(synth, RATE, RATE);
        synth.clearNotes();
        synth.addNote(0, 69, 0.5f, 0.3f, 1f, 1f);
        // One block and 1024-sample blocks must give the same samples, so a note's state carries
        // across calls.
        assertArrayEquals(whole, render(synth, RATE, 1024));

        assertEquals(RATE / 440, period(whole, RATE / 2 + 4410), 1);
        for (int i = 0; i < RATE; i++) {
            // Outside 0.5 s to 0.85 s (samples 22050 to 37485) every sample must be zero. Inside,
            // the 0.05 s after the 0.3 s note is allowed for its release.
            boolean sounding = i >= RATE * 0.5f && i < RATE * (0.5f + 0.3f + 0.05f);
            if (!sounding) {
                assertEquals(0, whole[i]);
            }
        }
    }

    @Test
    public void fmNoteBetweenRenderedOnesHasItsPitchAndLength() {
        Synthesizer synth = voice(Synthesizer.Waveform.FM_PIANO);
        // 71 is played from 69's waveform, two semitones faster.
        synth.addNote(0, 71, 0f, 0.5f, 1f, 1f);
        short[] out = render(synth, RATE, 1024);
        // 44100 / 493.88 is about 89.3 samples, allowed within one.
        assertEquals(RATE / 493.88f, period(out, 4410), 1);
        assertTrue(out[RATE / 2 - 20] != 0);
        assertEquals(0, out[RATE / 2 + 1]);
    }
}
