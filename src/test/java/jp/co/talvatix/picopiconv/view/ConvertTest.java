/*
 * Robolectric tests that drive the main view through ConvertSupport on a two-tone input and check
 * the synthesizer's notes, the instrument dialog and the piano roll. Each test first calls
 * start(), which builds the app and caches its activity, view and synthesizer, and then convert()
 * runs the conversion on that app. Screen positions go in through TestSupport taps and touches.
 * TestSupport.until polls a condition against the view up to a timeout in milliseconds.
 */
package jp.co.talvatix.picopiconv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.TestSupport;
import jp.co.talvatix.picopiconv.audio.Synthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 8 and 9: convert, instrument and piano roll, on a file of 440 Hz then 659 Hz. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    /**
     * Pairs of frequency in Hz and duration in seconds. The second tone is 7 semitones above A4
     * (69 + 12·log2(659.26/440) ≈ 76), which is why MIDI notes 69 and then 76 are expected.
     */
    private static final float[][] TONES = {{440f, 1f}, {659.26f, 1f}};

    private ConvertSupport app;
    private MainActivity activity;
    private MainView view;
    private Synthesizer synth;

    /**
     * Rebuilds everything from a fresh ConvertSupport. The chosen-instrument test calls this again
     * after finishing the activity, so the cached fields must be reassigned here.
     */
    private void start() {
        app = new ConvertSupport("tones", TONES);
        activity = app.activity;
        view = app.view;
        synth = app.synth;
    }

    private void convert() {
        app.convert();
    }

    /**
     * Returns the shadow's latest dialog, so a tap here must be what raised the most recent
     * dialog.
     */
    private AlertDialog instrumentDialog() {
        TestSupport.tap(view, 40, 208);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void convertFindsTheTonesAndPlaysThem() {
        start();
        convert();
        // After conversion the latest dialog carries the instrument-setup progress message, and it
        // must already be closed.
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.progress_dialog_inst_setup), shadowOf(setup).getMessage());
        assertFalse(setup.isShowing());

        // A short low note (A#0) comes from each onset; the tones give the long notes.
        List<Synthesizer.NoteEvent> notes = new ArrayList<>();
        // Keeping only notes longer than 0.2 s drops the short onset notes and leaves exactly two:
        // 69 at about 0 s and 76 at about 1 s, each about 1 s long.
        for (Synthesizer.NoteEvent e : synth.getNotesInRange(0, 100)) {
            if (e.length > 0.2f) {
                notes.add(e);
            }
        }
        assertEquals(2, notes.size());
        assertEquals(69, notes.get(0).note);
        assertEquals(0f, notes.get(0).start, 0.15f);
        assertEquals(1f, notes.get(0).length, 0.25f);
        assertEquals(76, notes.get(1).note);
        assertEquals(1f, notes.get(1).start, 0.15f);
        assertEquals(1f, notes.get(1).length, 0.25f);
        // The label is a private field, so it is read by reflection, and its text must show the
        // detected 440 Hz.
        Object label = ReflectionHelpers.getField(view, "basePitchValueLabel");
        assertEquals("440 Hz", ReflectionHelpers.getField(label, "text"));
    }

    @Test
    public void chosenInstrumentPlaysAndIsKept() {
        start();
        AlertDialog dialog = instrumentDialog();
        // Nine choices with the first checked by default; the negative button closes the dialog
        // without changing the choice.
        assertEquals(9, ((android.view.ViewGroup) dialog.findViewById(R.id.radioGroup)).getChildCount());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton1)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        convert();

        dialog = instrumentDialog();
        ((RadioButton) dialog.findViewById(R.id.radioButton9)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's queued work. The synthesizer then switches wave
        // and prepares it, so the test polls for up to 20 s.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.until(view, () -> synth.getCurrentWave() == Synthesizer.Waveform.FM_PIANO
                && synth.isSetupDone(), 20000));
        // Clearing heard means only sound after this tap counts; passing 1000 within 5 s shows the
        // new instrument plays.
        app.heard = 0;
        TestSupport.tap(view, 390, 1208);
        assertTrue(TestSupport.until(view, () -> app.heard > 1000, 5000));

        // A new activity from start() must still show the ninth choice checked, so the pick
        // outlives the activity.
        activity.finish();
        start();
        dialog = instrumentDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton9)).isChecked());
        assertFalse(((RadioButton) dialog.findViewById(R.id.radioButton1)).isChecked());
    }

    @Test
    public void pianoRollFollowsAndADragSeeks() {
        start();
        convert();
        // Played to the end, where the player stops.
        assertTrue(TestSupport.until(view, () -> view.getAudioPosSec() >= 2f, 5000));
        // Playback has reached the 2 s end of the two tones; after a tap and one frame the roll's
        // scroll reads 2, one unit per second.
        TestSupport.tap(view, 100, 150);
        TestSupport.frame(view);
        PianoRoll roll = ReflectionHelpers.getField(view, "analyzerView");
        // An identity check: the roll reads from the same synthesizer object that the conversion
        // filled.
        assertTrue(synth == ReflectionHelpers.getField(roll, "noteData"));
        assertEquals(2f, roll.getScrollX(), 0.01f);

        // A third of the roll's width is a second: a drag to the right goes a second back.
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, 300, 600);
        TestSupport.frame(view);
        // Moving right by 688/3 ≈ 229.3 px from the 2 s position lands at 1 s. A frame after each
        // event lets the view handle it before the next one.
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, 300 + 688f / 3, 600);
        TestSupport.frame(view);
        TestSupport.touch(view, MotionEvent.ACTION_UP, 300 + 688f / 3, 600);
        TestSupport.frame(view);
        assertEquals(1f, view.getAudioPosSec(), 0.01f);
        assertEquals(1f, roll.getScrollX(), 0.01f);
    }
}
