package jp.co.talvatix.picopiconv;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app on Robolectric, the host here: launches MainActivity, with an ACTION_VIEW intent
 * for the WAV given as -Dfile=..., whose data chunk stands as the file's audio/raw track; draws
 * frames as the GL thread would until the file is open, and prints what the app opened or showed.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dfile=song.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("file");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (path != null && !path.isEmpty()) {
            File file = new File(path).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_VIEW, registerWav(file));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainView view = TestSupport.mainView(activity);
        TestSupport.surface(view, 1080, 1920);
        System.out.println("Started: " + activity.getString(R.string.app_name));
        if (intent.getData() == null) {
            return;
        }
        // This waits up to 60 s for either the open file or a toast, whichever shows first.
        TestSupport.until(view, () -> view.getCachedWaveFile() != null || ShadowToast.getLatestToast() != null, 60000);
        if (view.getCachedWaveFile() != null) {
            // Decoding goes on after the file is opened, so this waits until the samples cover the
            // duration to within 50 ms. For 1000 ms at 44100 Hz that is at least 41895 samples.
            TestSupport.until(view, () -> view.getCachedWaveFile().getSampleCount()
                    * 1000L / view.getCachedWaveFile().getSampleRate() >= view.getCachedWaveFile().getDurationMs() - 50, 60000);
            System.out.println(String.format("Opened: %s (%s), %d samples at %d Hz",
                    view.getCachedWaveFile().getTitle(),
                    MediaUtils.formatDuration(view.getCachedWaveFile().getDurationMs() / 1000.f),
                    view.getCachedWaveFile().getSampleCount(), view.getCachedWaveFile().getSampleRate()));
        } else {
            System.out.println("Failed: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Registers a WAV's data chunk for its uri, as the device's extractor would read it. */
    private static Uri registerWav(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0, channels = 0, bits = 0;
        byte[] data = new byte[0];
        // Chunks start after the 12-byte RIFF header. Each chunk has an 8-byte id and size, and an
        // odd size is padded by one byte.
        for (int at = 12; at + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), at, 4, "US-ASCII");
            // A size larger than the bytes left is cut to what the file holds, so a truncated file
            // still reads.
            int size = Math.min(wav.getInt(at + 4), wav.limit() - at - 8);
            if (id.equals("fmt ")) {
                // Within the fmt body, which starts at at + 8, channels are at +2, the rate at +4
                // and the bits per sample at +14.
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
                bits = wav.getShort(at + 22);
            } else if (id.equals("data")) {
                data = Arrays.copyOfRange(wav.array(), at + 8, at + 8 + size);
            }
            at += 8 + size + (size & 1);
        }
        // A rate of 0 means no fmt chunk was found.
        if (rate == 0) {
            // Not a WAV here: the device's retriever can't read it.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Uri.fromFile(file).toString()),
                    new IllegalArgumentException());
            return Uri.fromFile(file);
        }
        return TestSupport.register(Uri.fromFile(file).toString(), null, rate, channels, bits, data);
    }
}
