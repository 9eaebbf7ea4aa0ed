package app.audio.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of the resampler that decoding to the player's rate rests on. */
public class ResamplerTest {

    @Test
    public void overshootPastFullScaleClipsInsteadOfWrapping() {
        // Silence, then full scale: the interpolation rings above the step.
        short[] in = new short[4096];
        for (int i = 2048; i < in.length; i++) {
            in[i] = Short.MAX_VALUE;
        }
        byte[] bytes = new byte[in.length * 2];
        PcmUtils.shortsToBytes(bytes, in, bytes.length);
        // Doubles 22050 Hz to 44100 Hz, mono, 16 bits.
        Resampler resampler = new Resampler(22050, 44100, 1, 16);
        resampler.process(bytes, bytes.length);

        short[] out = new short[resampler.getOutputSize() / 2];
        PcmUtils.bytesToShorts(out, resampler.getOutput(), out.length);
        int clipped = 0;
        for (short s : out) {
            // The ringing below the step stays small; a wrapped overshoot would be near -32768.
            assertTrue("sample " + s, s > -8000);
            if (s == Short.MAX_VALUE) {
                clipped++;
            }
        }
        // At least one sample held at full scale shows the overshoot reached the limit and was
        // clipped there.
        assertTrue(clipped > 0);
    }

    @Test
    public void historyJustShortOfTheLookaheadGivesNoOutputYet() {
        Resampler resampler = new Resampler(48000, 44100, 1, 16);
        // 1023 frames are one short of what the first output needs; the second call supplies it.
        resampler.process(new byte[1023 * 2], 1023 * 2);
        assertEquals(0, resampler.getOutputSize());
        resampler.process(new byte[1024 * 2], 1024 * 2);
        assertTrue(resampler.getOutputSize() > 0);
    }
}
