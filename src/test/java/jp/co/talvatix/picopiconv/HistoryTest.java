/*
 * Robolectric test of the history of opened files. It registers two fake one-second WAV sources
 * and opens them through the picker in the order A, B, A. It then checks that the history dialog
 * lists each file once, that picking an entry reopens it, and that showing the dialog pauses
 * playback until it is cancelled. The helpers share the activity and view fields, so the test sets
 * those before calling them.
 */
package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** Job 14: the history of opened files. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private MainActivity activity;
    private MainView view;

    private Uri file(String name) {
        // Registers a mono 16-bit 44100 Hz source holding a one-second 440 Hz tone, which the
        // dialog shows as 00:01.
        return TestSupport.register("file:///music/" + name + ".wav", name, 44100, 1, 16,
                TestSupport.tones(44100, 1, new float[][]{{440f, 1f}}));
    }

    private void waitOpened(Uri uri) {
        // Waits until the cached file carries this uri, not just any file, because the previous
        // file stays cached between picks.
        assertTrue(TestSupport.until(view, () -> view.getCachedWaveFile() != null
                && uri.equals(view.getCachedWaveFile().getUri()), 5000));
    }

    /** Open button, then the picker answers with the uri. */
    private void pick(Uri uri) {
        TestSupport.tap(view, 40, 40);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        waitOpened(uri);
    }

    private static void rest(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private AlertDialog tapHistory() {
        // Cleared first so a dialog left from an earlier tap isn't returned; null then means this
        // tap opened nothing.
        ShadowAlertDialog.reset();
        TestSupport.tap(view, 164, 40);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openedFilesAreListedAndReopened() {
        Uri a = file("A");
        Uri b = file("B");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = TestSupport.mainView(activity);
        TestSupport.surface(view, 720, 1280);
        // Nothing opened yet: the button is disabled.
        assertNull(tapHistory());

        pick(a);
        pick(b);
        pick(a);
        AlertDialog dialog = tapHistory();
        assertArrayEquals(new CharSequence[]{"A(00:01)", "B(00:01)"}, shadowOf(dialog).getItems());
        String[][] rows = activity.getHistory().getSoundList(activity);
        assertEquals(a.toString(), rows[0][0]);
        assertEquals(b.toString(), rows[1][0]);
        // Only two distinct files were opened, so the third row's uri is the empty string.
        assertEquals("", rows[2][0]);

        shadowOf(dialog).clickOnItem(1);
        waitOpened(b);

        // The speaker takes the written frames in real time.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> rest(data.length / 4 * 1000L / 44100));
        TestSupport.tap(view, 390, 1208);
        dialog = tapHistory();
        float paused = view.getAudioPosSec();
        rest(100);
        TestSupport.frame(view);
        // Exact match: after 100 ms and a drawn frame, the position has not moved while the dialog
        // is up.
        assertEquals(paused, view.getAudioPosSec(), 0f);
        // Cancelling resumes playback.
        dialog.cancel();
        assertTrue(TestSupport.until(view, () -> view.getAudioPosSec() > paused + 0.05f, 2000));
    }
}
