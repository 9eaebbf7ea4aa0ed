/*
 * Robolectric tests that convert two tones followed by six seconds of silence, then drive the AAC,
 * WAV and share buttons and check what lands in the export directory under the public Music
 * folder. Every test starts from the finished conversion that convert() sets up. export() taps a
 * button, confirms, waits for the toast naming the written file and requires exactly one file in
 * the directory. For that reason a test that exports twice deletes the first file in between. The
 * written bytes are then checked against the WAV header, the ADTS framing and the synthesizer's
 * total length.
 */
package jp.co.talvatix.picopiconv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11 and 12: export AAC, export WAV and share, after a conversion. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    // Tones, then silence longer than the notes' 4-second tail.
    private static final float[][] TONES = {{440f, 1f}, {659.26f, 1f}, {0f, 6f}};
    /**
     * Screen x positions of the three export buttons, which all sit on the row at EXPORT_Y.
     */
    private static final float AAC_X = 560;
    private static final float WAV_X = 620;
    private static final float SHARE_X = 680;
    private static final float EXPORT_Y = 1128;

    private ConvertSupport app;
    private File dir;

    @Before
    public void convert() {
        // Marking external storage as mounted lets the export write there; dir is where every
        // exported file is expected to appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                RuntimeEnvironment.getApplication().getString(R.string.export_dir));
        app = new ConvertSupport("export", TONES);
        app.convert();
    }

    private void grant() {
        // Without this grant the export first asks for the permission, as the refusal test relies
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps a button of the screen and presses a button of the dialog that comes up. */
    private void answer(float x, int button) {
        // Resetting first means the wait below ends only on a dialog raised by this tap, not on
        // one left over from earlier.
        ShadowAlertDialog.reset();
        TestSupport.tap(app.view, x, EXPORT_Y);
        assertTrue(TestSupport.until(app.view, () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the click's posted work before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an export button, confirms, and waits for the toast of the written file. */
    private File export(float x) {
        // Cleared so that the wait ends only on a toast raised by this export; the 20 s limit
        // leaves time for encoding.
        ShadowToast.reset();
        answer(x, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.until(app.view, () -> ShadowToast.getTextOfLatestToast() != null, 20000));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String path = files[0].getPath();
        assertEquals(app.activity.getString(R.string.toast_export_message, path), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        TestSupport.frame(app.view);
        // Whatever happens during the export, the player must end up back in the PLAY state.
        assertEquals(MainView.PlayState.PLAY, app.state());
        return files[0];
    }

    /**
     * WAV fields are little-endian while RandomAccessFile.readInt reads big-endian, so the bytes
     * are reversed.
     */
    private static int intAt(RandomAccessFile file, long at) throws IOException {
        file.seek(at);
        return Integer.reverseBytes(file.readInt());
    }

    @Test
    public void wavHeaderMatchesItsData() throws IOException {
        grant();
        File wav = export(WAV_X);
        assertTrue(wav.getName().matches("export_\\d{8}_\\d{6}\\.wav"));
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // Offset 4 holds the RIFF size (the file minus its 8-byte tag and size field), and
            // offset 40 holds the data size (the file minus the 44-byte header).
            assertEquals(file.length() - 8, intAt(file, 4));
            assertEquals(file.length() - 44, intAt(file, 40));
            // The original is muted after the conversion: as long as the notes and their tail.
            assertEquals(app.synth.getTotalLength(), (file.length() - 44) / 4 / 44100f, 1024 / 44100f);
        }
        // Deleted so that the next export() again finds exactly one file.
        wav.delete();

        // With the original audible (volume slider halfway), as long as the file.
        TestSupport.tap(app.view, 532, 292);
        // The data is divided by 4 bytes per frame and 44100 frames per second. The 8 s of tones
        // and silence is 8 × 44100 × 4 = 1,411,200 bytes after the header, within 1024 frames.
        try (RandomAccessFile file = new RandomAccessFile(export(WAV_X), "r")) {
            assertEquals(8f, (file.length() - 44) / 4 / 44100f, 1024 / 44100f);
        }
    }

    @Test
    public void aacIsAdtsFramedNotes() throws IOException {
        grant();
        File aac = export(AAC_X);
        assertTrue(aac.getName().matches("export_\\d{8}_\\d{6}\\.aac"));
        byte[] bytes = Files.readAllBytes(aac.toPath());
        // Frame after frame to the end, each behind a 7-byte header; the host's encoder passes
        // the PCM through, so the payloads add up to the notes' length.
        int at = 0;
        // Sums the frame bytes without their headers, so the total can be compared with a PCM
        // length.
        long payload = 0;
        while (at < bytes.length) {
            // Each ADTS frame opens with the 12-bit sync word 0xFFF, spread over byte 0 and the
            // high nibble of byte 1.
            assertEquals(0xfff, ((bytes[at] & 0xff) << 4) | ((bytes[at + 1] & 0xf0) >> 4));
            // The 13-bit frame length, which includes the 7-byte header, sits in the low 2 bits of
            // byte 3, all of byte 4 and the top 3 bits of byte 5. For example, bytes 0x00, 0x80,
            // 0x20 give 1024 + 1 = 1025.
            int length = ((bytes[at + 3] & 3) << 11) | ((bytes[at + 4] & 0xff) << 3) | ((bytes[at + 5] & 0xe0) >> 5);
            payload += length - 7;
            at += length;
        }
        // Landing exactly on the end shows that the last frame's length fits the bytes that
        // remain.
        assertEquals(bytes.length, at);
        assertEquals(app.synth.getTotalLength(), payload / 4 / 44100f, 1024 / 44100f);
    }

    @Test
    public void shareSendsTheAacExport() {
        grant();
        File aac = export(SHARE_X);
        // Once its file is written, the share button must have started an ACTION_SEND carrying the
        // file's Uri and the ADTS AAC type.
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(aac), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/aac-adts", sent.getType());
        // Deleted so that the second export again finds one file.
        aac.delete();

        // No app takes it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, a send that no activity resolves fails. export() still sees its
        // own toast first, and the share_fail toast follows.
        export(SHARE_X);
        assertEquals(app.activity.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalOrCancelReturnsWithNothingWritten() {
        // The explanation's OK, then the system's refusal.
        answer(WAV_X, DialogInterface.BUTTON_POSITIVE);
        // Request code 1 answered with DENIED plays the part of the system's refusal, after which
        // the player must be back in PLAY.
        app.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.frame(app.view);
        assertEquals(MainView.PlayState.PLAY, app.state());

        grant();
        // The permission is now held, and the negative button on the confirmation writes nothing.
        answer(AAC_X, DialogInterface.BUTTON_NEGATIVE);
        TestSupport.frame(app.view);
        assertEquals(MainView.PlayState.PLAY, app.state());

        // Closed with the back key.
        ShadowAlertDialog.reset();
        TestSupport.tap(app.view, WAV_X, EXPORT_Y);
        assertTrue(TestSupport.until(app.view, () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        // cancel() closes the dialog as the back key does, taking the cancel path instead of a
        // button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.frame(app.view);
        assertEquals(MainView.PlayState.PLAY, app.state());
        // After all three ways out, the export directory is either absent or empty.
        assertTrue(!dir.exists() || dir.list().length == 0);
    }
}
