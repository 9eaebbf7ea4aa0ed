package jp.co.talvatix.picopiconv;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import jp.co.talvatix.picopiconv.view.MainView;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for the tests: frames as the GL thread would draw them, touches, and the
 * device's extractor for a file of raw PCM.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static MainView mainView(MainActivity activity) {
        return (MainView) activity.findViewById(R.id.main_view);
    }

    /** Creates the surface at the given pixel size and draws the first frame. */
    public static void surface(MainView view, int width, int height) {
        // No GL context exists on the host. The nulls hold only while the view ignores these
        // arguments.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, width, height);
        frame(view);
    }

    /** One frame, then the UI thread's posted work. */
    public static void frame(MainView view) {
        view.onDrawFrame(null);
        // Runs what the frame posted to the UI thread, so its effects are visible on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames until the condition holds; false after the timeout. */
    public static boolean until(MainView view, BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time, because the loop really sleeps while decoder and player threads run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frame(view);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
        return true;
    }

    public static void touch(MainView view, int action, float xDp, float yDp) {
        float d = view.getDensity();
        long t = SystemClock.uptimeMillis();
        // dp times density gives pixels. Down time and event time are both now, and meta state is
        // 0.
        MotionEvent event = MotionEvent.obtain(t, t, action, xDp * d, yDp * d, 0);
        view.onTouchEvent(event);
        // The event goes back to the pool. It must not be used after this.
        event.recycle();
    }

    /** Press and release at a point given in dp, a frame after each. */
    public static void tap(MainView view, float xDp, float yDp) {
        touch(view, MotionEvent.ACTION_DOWN, xDp, yDp);
        frame(view);
        touch(view, MotionEvent.ACTION_UP, xDp, yDp);
        frame(view);
    }

    /** 16-bit PCM of a sine per segment: {frequency Hz (0 = silence), seconds}, at the given rate. */
    public static byte[] tones(int rate, int channels, float[][] segments) {
        int frames = 0;
        for (float[] s : segments) {
            // Each segment truncates to whole frames, the same way as the loop below, so the
            // buffer is filled exactly. Example: 0.5 s at 44100 Hz is 22050 frames.
            frames += (int) (s[1] * rate);
        }
        byte[] pcm = new byte[frames * channels * 2];
        int i = 0;
        for (float[] s : segments) {
            int n = (int) (s[1] * rate);
            for (int k = 0; k < n; k++, i++) {
                // The phase restarts at 0 in each segment. A peak of 12000 stays well within 16
                // bits.
                short v = (short) (Math.sin(2 * Math.PI * s[0] * k / rate) * 12000);
                for (int c = 0; c < channels; c++) {
                    // Little-endian, with the same sample in every channel. Frame i of stereo is
                    // bytes 4i to 4i+3.
                    int at = (i * channels + c) * 2;
                    pcm[at] = (byte) v;
                    pcm[at + 1] = (byte) (v >> 8);
                }
            }
        }
        return pcm;
    }

    /**
     * Registers PCM as the audio/raw track of the uri, with its title (none: null) and duration, as the device's
     * extractor and metadata retriever would give them for that file.
     */
    public static Uri register(String uriText, String title, int rate, int channels, int bits, byte[] pcm) {
        Uri uri = Uri.parse(uriText);
        // The shadows key the track by this string, so the app must open the very same uri text.
        DataSource source = DataSource.toDataSource(uriText);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        format.setInteger("bits-per-sample", bits);
        ShadowMediaExtractor.addTrack(source, format, pcm);
        // Bytes over bytes per second. Example: 88200 bytes of 44100 Hz mono 16-bit gives 1000 ms.
        // The 1000L keeps the product in long.
        long ms = pcm.length * 1000L / ((long) rate * channels * (bits / 8));
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Long.toString(ms));
        return uri;
    }
}
