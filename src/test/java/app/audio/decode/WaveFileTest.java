/*
 * Decodes sources through AudioFileLoader at 44100 Hz and checks what the resulting WaveFile
 * reports: its rate and length after resampling, 24-bit samples read as 16-bit, a length taken
 * from decoding when no duration is known, a fallback title, and that release ends a wait on a
 * download. Each decode blocks on a latch that the file's finish releases.
 */
package app.audio.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.talvatix.picopiconv.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What the decoder leaves in a WaveFile for its readers. */
@RunWith(RobolectricTestRunner.class)
public class WaveFileTest {

    /** Decodes the uri at 44100 Hz as WaveFile.load does, and waits until all is written. */
    private static WaveFile decode(Uri uri) throws InterruptedException {
        // finish is overridden only to count down the latch, so await returns once the decoder has
        // written everything; the 20 seconds bound a stuck decode.
        CountDownLatch done = new CountDownLatch(1);
        WaveFile file = new WaveFile() {
            @Override
            public void finish() {
                done.countDown();
            }
        };
        AudioFileLoader loader = new AudioFileLoader();
        loader.setTargetRate(44100);
        loader.start(file, RuntimeEnvironment.getApplication(), uri);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(file.isSuccess());
        return file;
    }

    /** Rising zero crossings of one channel of interleaved 16-bit frames from..to. */
    private static int crossings(short[] pcm, int channel, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            // Counts frame i when the sample turns from negative to non-negative; frames hold two
            // interleaved channels, and from must be at least 1 for i - 1 to be valid.
            if (pcm[(i - 1) * 2 + channel] < 0 && pcm[i * 2 + channel] >= 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void resamples48000HzTo44100HzKeepingLengthAndPitch() throws Exception {
        Uri uri = TestSupport.register("file:///music/high.wav", "High", 48000, 2, 16,
                TestSupport.tones(48000, 2, new float[][] {{1000f, 1f}}));
        WaveFile file = decode(uri);
        assertEquals(44100, file.getSampleRate());
        assertEquals(16, file.getBitsPerSample());
        long frames = file.getSampleCount();
        // The flush at the end lets out the frames held back by the lookahead.
        assertTrue("frames " + frames, Math.abs(frames - 44100) < 50);

        short[] pcm = new short[(int) frames * 2];
        file.seek(0);
        assertEquals(pcm.length, file.read(new byte[pcm.length * 2], pcm, pcm.length, null));
        // 0.8 s of a 1000 Hz tone, on both channels.
        assertEquals(800, crossings(pcm, 0, 4410, 39690), 1);
        assertEquals(800, crossings(pcm, 1, 4410, 39690), 1);
    }

    @Test
    public void reads24BitAs16BitUpToTheEnd() throws Exception {
        short[] expected = {1000, -2, 32767, -32768, 77};
        byte[] pcm = new byte[expected.length * 3];
        for (int i = 0; i < expected.length; i++) {
            // Each 24-bit sample is little-endian with a filler low byte of 0x5a; reading as 16
            // bits keeps the top two bytes, so the filler must not show in the output.
            pcm[i * 3] = 0x5a;
            pcm[i * 3 + 1] = (byte) expected[i];
            pcm[i * 3 + 2] = (byte) (expected[i] >> 8);
        }
        WaveFile file = decode(TestSupport.register("file:///music/deep.wav", "Deep", 44100, 1, 24, pcm));
        assertEquals(24, file.getBitsPerSample());
        assertEquals(5, file.getSampleCount());

        // Bytes 3 per sample; past the data nothing is read.
        short[] out = new short[6];
        // The offset is in bytes: 3 skips one 24-bit sample, so reading starts at -2, and with
        // only 4 samples left out's last two entries keep their initial zero.
        file.seek(3);
        assertEquals(4, file.read(new byte[18], out, 6, null));
        assertArrayEquals(new short[] {-2, 32767, -32768, 77, 0, 0}, out);
    }

    @Test
    public void fileWithoutDurationOpensWithTheLengthDecoded() throws Exception {
        String text = "file:///music/untimed.wav";
        DataSource source = DataSource.toDataSource(text);
        // The track goes straight to the extractor with no duration, so getDurationMs stays 0 and
        // the count, 22050 frames or half a second at 44100 Hz, comes from decoding alone.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", 44100, 1),
                TestSupport.tones(44100, 1, new float[][] {{440f, 0.5f}}));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Untimed");
        WaveFile file = decode(Uri.parse(text));
        assertEquals(0, file.getDurationMs());
        assertEquals(22050, file.getSampleCount());
    }

    @Test
    public void nameFallsBackWhenTheProviderGivesNoRow() throws Exception {
        Uri uri = TestSupport.register("content://files/nameless", null, 44100, 1, 16,
                TestSupport.tones(44100, 1, new float[][] {{440f, 0.5f}}));
        // A cursor with the DISPLAY_NAME column but no rows, and no title registered, gives the
        // loader no name, so the title falls back to "unknown".
        RoboCursor empty = new RoboCursor();
        empty.setColumnNames(Collections.singletonList(MediaStore.MediaColumns.DISPLAY_NAME));
        empty.setResults(new Object[0][]);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, empty);
        assertEquals("unknown", decode(uri).getTitle());
    }

    @Test
    public void releaseEndsTheWaitForADownload() throws Exception {
        // The download of an http source never finishes here.
        WaveFile file = WaveFile.load(RuntimeEnvironment.getApplication(), Uri.parse("http://localhost/song.wav"), 44100);
        // release runs on its own thread so that a hang shows as that thread still alive after the
        // 5-second join instead of blocking the test; afterwards the file is ready but not
        // successful.
        Thread release = new Thread(file::release);
        release.start();
        release.join(5000);
        assertFalse(release.isAlive());
        assertTrue(file.isReady());
        assertFalse(file.isSuccess());
    }
}
