/*
 * Robolectric tests for opening a file: one picked through the open button's chooser, one sent as
 * an ACTION_VIEW intent, one reopened after the activity is recreated, and one the media retriever
 * refuses. Sources are registered through TestSupport before the activity starts. opened then
 * draws frames until the view's cached WaveFile has decoded the expected frame count, so metadata
 * is checked only on a fully loaded file.
 */
package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.audio.decode.WaveFile;
import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2, 3 and 4: a file opened from the picker, from another app, and again after recreation. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    /**
     * A single {frequency in Hz, seconds} row: a 440 Hz tone lasting one second.
     */
    private static final float[][] ONE_SECOND = {{440f, 1f}};

    /** Draws frames until the view holds a file with all of the given frames decoded. */
    private static WaveFile opened(MainActivity activity, long frames) {
        MainView view = TestSupport.mainView(activity);
        // The count is per channel: a one-second stereo file reaches 44100, not 88200.
        assertTrue(TestSupport.until(view, () -> view.getCachedWaveFile() != null
                && view.getCachedWaveFile().getSampleCount() == frames, 5000));
        return view.getCachedWaveFile();
    }

    private static void pick(MainActivity activity, Uri uri) {
        MainView view = TestSupport.mainView(activity);
        // Laid out before tapping, so the tap at (40, 40) lands on the open button.
        TestSupport.surface(view, 720, 1280);
        TestSupport.tap(view, 40, 40);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The open button starts a chooser; the test then delivers its result as if the user had
        // chosen uri.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedFileOpens() {
        Uri uri = TestSupport.register("file:///music/picked.wav", "Picked", 44100, 2, 16,
                TestSupport.tones(44100, 2, ONE_SECOND));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, uri);
        WaveFile file = opened(activity, 44100);
        assertEquals("Picked", file.getTitle());
        // 44100 frames at 44100 Hz give 1000 ms.
        assertEquals(1000, file.getDurationMs());
        assertEquals(uri, file.getUri());
    }

    @Test
    public void fileSentByAnotherAppOpens() {
        Uri uri = TestSupport.register("content://files/sent", "Sent", 44100, 1, 16,
                TestSupport.tones(44100, 1, ONE_SECOND));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.surface(TestSupport.mainView(activity), 720, 1280);
        WaveFile file = opened(activity, 44100);
        assertEquals("Sent", file.getTitle());
        assertEquals(1000, file.getDurationMs());
        assertEquals(1, file.getChannels());
    }

    @Test
    public void recreatedActivityReopensTheFile() {
        Uri uri = TestSupport.register("file:///music/kept.wav", "Kept", 44100, 2, 16,
                TestSupport.tones(44100, 2, new float[][] {{440f, 2f}}));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pick(controller.get(), uri);
        WaveFile first = opened(controller.get(), 88200);

        // recreate replaces the activity and its view, so the new view needs its own surface
        // before it draws frames.
        controller.recreate();
        MainActivity activity = controller.get();
        TestSupport.surface(TestSupport.mainView(activity), 720, 1280);
        WaveFile file = opened(activity, 88200);
        // A different instance shows the file was opened again rather than the old object being
        // kept.
        assertTrue(file != first);
        assertEquals(uri, file.getUri());
        assertEquals("Kept", file.getTitle());
        assertEquals(2000, file.getDurationMs());
    }

    @Test
    public void fileThatCannotBeOpenedShowsLoadFail() {
        // The device's retriever refuses a file it cannot read.
        String text = "file:///music/broken.wav";
        // The retriever throws for this data source, so opening the uri fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(text),
                new IllegalArgumentException("setDataSource failed"));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainView view = TestSupport.mainView(activity);
        TestSupport.surface(view, 720, 1280);
        String fail = activity.getString(R.string.load_fail);
        assertTrue(TestSupport.until(view, () -> fail.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(view.getCachedWaveFile());
        // No dialog shown during the attempt is left open after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The open button still opens the picker.
        TestSupport.tap(view, 40, 40);
        // A new started-activity request shows the picker still opens after a failed load.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() != null);
    }
}
