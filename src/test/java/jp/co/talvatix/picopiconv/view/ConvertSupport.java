package jp.co.talvatix.picopiconv.view;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.TestSupport;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** A file of tones opened from another app and drawn at 720 x 1280; the peak level heard. */
final class ConvertSupport {

    final MainActivity activity;
    final MainView view;
    final Synthesizer synth;
    // Peak level of what the player wrote to the speaker since the last reset.
    volatile int heard;

    ConvertSupport(String name, float[][] tones) {
        // Called on the player's thread for each block written. Only this listener writes heard,
        // so volatile is enough for the test thread to see it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Little-endian 16-bit: the low byte is masked, and the high byte keeps its sign
                // through the shift.
                heard = Math.max(heard, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
            }
        });
        byte[] pcm = TestSupport.tones(44100, 1, tones);
        Uri uri = TestSupport.register("file:///music/" + name + ".wav", name, 44100, 1, 16, pcm);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        view = TestSupport.mainView(activity);
        synth = ReflectionHelpers.getField(view, "synthesizer");
        TestSupport.surface(view, 720, 1280);
        assertTrue(TestSupport.until(view, () -> view.getCachedWaveFile() != null
                && view.getCachedWaveFile().getSampleCount() == pcm.length / 2, 5000));
    }

    /** Taps convert and waits until the set-up voice has played the notes. */
    void convert() {
        // Where the convert button lies on this 720 x 1280 surface.
        TestSupport.tap(view, 422, 40);
        // The level rises past 1000 only once the notes play, with up to 20 s allowed for setup
        // and analysis.
        assertTrue(TestSupport.until(view, () -> heard > 1000, 20000));
    }

    MainView.PlayState state() {
        return ReflectionHelpers.<app.util.ValueHolder<MainView.PlayState>>getField(view, "stateHolder").getValue();
    }
}
