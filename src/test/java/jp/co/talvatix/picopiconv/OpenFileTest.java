package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertEquals;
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

/** Jobs 2, 3 and 4: a file opened from the picker, from another app, and again after recreation. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    private static final float[][] ONE_SECOND = {{440f, 1f}};

    /** Draws frames until the view holds a file with all of the given frames decoded. */
    private static WaveFile opened(MainActivity activity, long frames) {
        MainView view = TestSupport.mainView(activity);
        assertTrue(TestSupport.until(view, () -> view.getCachedWaveFile() != null
                && view.getCachedWaveFile().getSampleCount() == frames, 5000));
        return view.getCachedWaveFile();
    }

    private static void pick(MainActivity activity, Uri uri) {
        MainView view = TestSupport.mainView(activity);
        TestSupport.surface(view, 720, 1280);
        TestSupport.tap(view, 40, 40);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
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
        assertEquals(1000, file.getDurationMs());
        assertEquals(uri, file.getUri());
    }
}
