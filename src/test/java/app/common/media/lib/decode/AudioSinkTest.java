package app.common.media.lib.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioSinkTest {

    private static int energy(short[] buffer, int from) {
        int sum = 0;
        for (int i = from; i < buffer.length; i++) {
            sum += Math.abs(buffer[i]);
        }
        return sum;
    }

    @Test
    public void reverbTailFollowsTheLevelAndResetClearsIt() {
        AudioSink sink = new AudioSink(44100);
        // Half a second at 44100 Hz, 22050 samples, is long enough for every comb to echo.
        short[] impulse = new short[44100 / 2];

        // At level 0 only the dry signal comes out.
        impulse[0] = 10000;
        sink.setLevel(0f);
        sink.process(impulse, impulse.length);
        assertEquals(10000, impulse[0]);
        assertEquals(0, energy(impulse, 1));

        // The combs still ring from that impulse: at level 1 their tail is heard.
        sink.setLevel(1f);
        short[] tail = new short[impulse.length];
        sink.process(tail, tail.length);
        assertTrue(energy(tail, 0) > 0);

        // After reset no tail rings, so a silent buffer must come out silent even at level 1.
        sink.reset();
        tail = new short[impulse.length];
        sink.process(tail, tail.length);
        assertEquals(0, energy(tail, 0));

        // A fresh impulse: dry at once, the tail from the shortest comb (29.7 ms) on.
        short[] again = new short[impulse.length];
        again[0] = 10000;
        sink.process(again, again.length);
        assertEquals(10000, again[0]);
        // The shortest comb delays by about 1310 samples (0.0297 s * 44100 Hz), so everything from
        // there on is echo.
        assertTrue(energy(again, 1310) > 10000);
    }
}
