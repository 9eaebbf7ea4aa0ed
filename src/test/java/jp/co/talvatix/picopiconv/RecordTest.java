/*
 * Robolectric tests of recording, from the mic button to a saved WAV. start taps the mic button,
 * which shows an explanation dialog for each permission not yet held. answer accepts that dialog,
 * checks the system request and grants or refuses it; the record panel opens only once both record
 * and storage permissions are held. The main test feeds a synthetic 440 Hz source through
 * ShadowAudioRecord, records, stops and returns, then checks the saved file's name, header and
 * pitch and that it reopens. The other tests cover a cancelled or refused permission and a mic
 * whose native setup fails.
 */
package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import jp.co.talvatix.picopiconv.audio.AudioRecorder;
import jp.co.talvatix.picopiconv.resonance.ResonatorBank;
import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Job 13, Record: from the mic button through the record panel to the saved WAV. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private static final int RATE = 44100;

    /** A microphone that the device can't open: the native setup fails. */
    @Implements(AudioRecord.class)
    public static class ShadowBrokenMic {
        /**
         * Robolectric binds this by name and parameter types, so the list has to match
         * AudioRecord's native_setup on the SDK the tests run with.
         */
        @Implementation
        protected int native_setup(Object attributes, Object format, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] session,
                Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs,
                int halInputFlags) {
            // A failure status, so the recorder can't start and the record tap shows record_fail.
            return -20;
        }
    }

    @Test
    public void recordsToneAndSavesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The microphone hears a 440 Hz tone, a frame about ten times faster than real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across calls, so the sine carries on across buffers without a phase
            // jump.
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // An amplitude of 12000 keeps each sample well within the 16-bit range.
                    data[offset + i] = (short) (Math.sin(2 * Math.PI * 440 * n / RATE) * 12000);
                }
                sleep(2);
                return size;
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainView view = start(activity);

        // The record permission is asked for first, then storage; each explanation must show its
        // own message.
        answer(activity, view, R.string.dialog_check_record, Manifest.permission.RECORD_AUDIO, true);
        answer(activity, view, R.string.dialog_check_record_save,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(TestSupport.until(view, view::isRecording, 2000));

        Object panel = field(view, "recorder");
        float h = view.getHeightDP();
        // The same button toggles: this tap starts recording and the tap below stops it.
        TestSupport.tap(view, view.getWidthDP() / 2, h / 2 - 46);     // record
        // Reads the level meter's recorder and the keyboard's note source through private fields.
        AudioRecorder meterSource = field(field(panel, "levelMeter"), "recorder");
        ResonatorBank lamps = field(field(panel, "keyboard"), "noteSource");
        Object timeLabel = field(panel, "timeLabel");
        // MIDI note 69 is the 440 Hz A. The tone must light it, raise the level above -60 and move
        // the clock past 00:00, while note 60 stays dark.
        assertTrue(TestSupport.until(view, () -> lamps.isActive(69) && meterSource.getLevel() > -60
                && !"TIME: 00:00".equals(field(timeLabel, "text")), 10000));
        assertFalse(lamps.isActive(60));

        TestSupport.tap(view, view.getWidthDP() / 2, h / 2 - 46);     // stop
        // The return button closes the panel, which ends recording mode.
        TestSupport.tap(view, 40, h / 2 - 110);                        // return
        assertFalse(view.isRecording());

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                activity.getString(R.string.export_dir));
        File[] saved = dir.listFiles();
        // Exactly one take was saved, under the public music folder's export_dir.
        assertEquals(1, saved.length);
        File wav = saved[0];
        assertTrue(wav.getName(), wav.getName().matches("record_\\d{8}_\\d{6}\\.wav"));
        // The saved path was passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(wav.getPath()));

        // The header matches its data, which holds at least a second of the tone.
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets follow the 44-byte PCM WAV header: data size at 40, and RIFF size at 4 equal to
        // 36 plus the data size. PCM format code 1 sits at 20, one channel at 22, the rate at 24,
        // the byte rate at 28 (44100 * 2 = 88200 for mono 16-bit) and 16 bits at 34.
        int dataLength = b.getInt(40);
        assertEquals(bytes.length - 44, dataLength);
        assertEquals(36 + dataLength, b.getInt(4));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(RATE, b.getInt(24));
        assertEquals(RATE * 2, b.getInt(28));
        assertEquals(16, b.getShort(34));
        int samples = dataLength / 2;
        assertTrue(samples >= RATE);
        // Counts negative-to-non-negative crossings, one per cycle: 440 of them over 44100 samples
        // give 440 * 44100 / 44100 = 440 Hz, with 3 Hz of tolerance.
        int rising = 0;
        for (int i = 1; i < samples; i++) {
            if (b.getShort(44 + 2 * (i - 1)) < 0 && b.getShort(44 + 2 * i) >= 0) {
                rising++;
            }
        }
        assertEquals(440, rising * (float) RATE / samples, 3);

        // The device's extractor would give the WAV's PCM for its uri; then the take opens.
        Uri uri = TestSupport.register(Uri.fromFile(wav).toString(), "record", RATE, 1, 16,
                Arrays.copyOfRange(bytes, 44, bytes.length));
        TestSupport.frame(view);
        assertEquals(String.format(activity.getString(R.string.toast_save_message), wav.getPath()),
                ShadowToast.getTextOfLatestToast());
        // The take opens on its own after saving: the view's file must carry its uri and every
        // sample.
        assertTrue(TestSupport.until(view, () -> view.getCachedWaveFile() != null
                && uri.equals(view.getCachedWaveFile().getUri())
                && view.getCachedWaveFile().getSampleCount() == samples, 5000));
    }

    @Test
    public void refusedPermissionReturnsWithoutPanel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainView view = start(activity);

        // Cancel on the explanation: nothing is requested from the system.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the click posted before the frame is drawn and the
        // checks run.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.frame(view);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // state reads the view's state holder; NONE here means no panel opened.
        assertEquals("NONE", state(view));

        // Again, and this time the system refuses.
        mic(view);
        answer(activity, view, R.string.dialog_check_record, Manifest.permission.RECORD_AUDIO, false);
        assertEquals("NONE", state(view));
        assertFalse(view.isRecording());
    }

    @Test
    @Config(shadows = ShadowBrokenMic.class)
    public void microphoneThatCannotOpenShowsRecordFail() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted before the mic tap, so no explanation or request happens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainView view = start(activity);
        // Both permissions are held already: the panel opens with no dialog.
        assertTrue(TestSupport.until(view, view::isRecording, 2000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TestSupport.tap(view, view.getWidthDP() / 2, view.getHeightDP() / 2 - 46);
        assertEquals(activity.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());

        // The back key closes the open panel and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(view.isRecording());
    }

    /** Lays out the main screen, taps the mic button and draws the frame that starts the check. */
    private static MainView start(MainActivity activity) {
        MainView view = TestSupport.mainView(activity);
        TestSupport.surface(view, 720, 1280);
        mic(view);
        return view;
    }

    private static void mic(MainView view) {
        // x = 16 + 48 + 12 + 24 = 100 and y = 40 dp: the mic button's spot in the main screen
        // layout.
        TestSupport.tap(view, 16 + 48 + 12 + 24, 16 + 24);
        TestSupport.frame(view);
    }

    /**
     * The explanation on screen must be messageId; OK passes to the system's request for the
     * permission, which the user then grants or refuses.
     */
    private static void answer(MainActivity activity, MainView view, int messageId, String permission,
            boolean grant) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the dialog on top shows messageId's text.
        assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the permission request posted by the click, so getLastRequestedPermission
        // sees it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        if (grant) {
            // Granted in the shadow before the result arrives, so a later permission check by the
            // app sees it.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        // The answer is delivered by calling onRequestPermissionsResult with the request's own
        // code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        TestSupport.frame(view);
        TestSupport.frame(view);
    }

    private static String state(MainView view) throws Exception {
        Object holder = field(view, "stateHolder");
        // Calls getValue on the holder reflectively and compares its string form, such as NONE.
        return holder.getClass().getMethod("getValue").invoke(holder).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of failing, so the reading thread can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
