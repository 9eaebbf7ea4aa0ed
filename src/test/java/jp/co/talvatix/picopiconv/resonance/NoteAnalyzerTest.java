package jp.co.talvatix.picopiconv.resonance;

import static org.junit.Assert.assertArrayEquals;

import app.audio.decode.WaveFile;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules by which NoteAnalyzer keeps or drops neighbouring keys. */
@RunWith(RobolectricTestRunner.class)
public class NoteAnalyzerTest {

    /**
     * Pitches of the notes found in a second of a chord, given as {Hz, amplitude} pairs, followed
     * by a second of silence. The test plays the decoder: the PCM is written into a WaveFile.
     */
    private static List<Integer> notes(float... chord) {
        int sounding = 44100;
        // Two seconds of mono 16-bit. The second second stays zero from the array's creation.
        byte[] pcm = new byte[2 * 44100 * 2];
        for (int k = 0; k < sounding; k++) {
            double v = 0;
            for (int j = 0; j < chord.length; j += 2) {
                v += chord[j + 1] * Math.sin(2 * Math.PI * chord[j] * k / 44100);
            }
            // 8000 per unit of amplitude: three tones at 1 sum to 24000 at most, within 16 bits.
            short s = (short) (v * 8000);
            pcm[2 * k] = (byte) s;
            pcm[2 * k + 1] = (byte) (s >> 8);
        }
        WaveFile file = new WaveFile();
        file.setFormat(44100, 16, 1);
        // 2000 ms, matching the 88200 samples written.
        file.setDuration(2000);
        file.start(null);
        file.write(pcm, pcm.length);
        file.finish();
        NoteAnalyzer analyzer = new NoteAnalyzer(file);
        analyzer.start();
        // There is no timeout, so a test hangs if the analyzer never finishes.
        while (!analyzer.isFinished()) {
            Thread.yield();
        }
        Synthesizer synth = new Synthesizer();
        analyzer.renderInto(synth);
        List<Integer> pitches = new ArrayList<>();
        for (Synthesizer.NoteEvent e : synth.getNotesInRange(0, 100)) {
            // Leaves out the short low note each onset gives.
            if (e.length > 0.5f) {
                pitches.add(e.note);
            }
        }
        pitches.sort(null);
        return pitches;
    }

    @Test
    public void twoAdjacentKeysKeepTheWeakerOnlyAboveSeventyPercent() {
        // 466.16 Hz is key 70. At 0.6 it is under 70 % of key 69, so it is dropped.
        assertArrayEquals(new Integer[]{69, 70}, notes(440f, 1f, 466.16f, 1f).toArray());
        assertArrayEquals(new Integer[]{69}, notes(440f, 1f, 466.16f, 0.6f).toArray());
    }

    @Test
    public void runOfThreeKeysKeepsItsPeaks() {
        // The middle key, at half the others' amplitude, is dropped, and both neighbours are kept.
        assertArrayEquals(new Integer[]{69, 71}, notes(440f, 1f, 466.16f, 0.5f, 493.88f, 1f).toArray());
    }
}
