package jp.co.talvatix.picopiconv.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.TestSupport;
import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

/** Jobs 5 (play) and 6 (mix), from MainActivity with a file open. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The player writes 16-bit stereo, which is 4 bytes per frame, at this rate. The Speaker's
     * timing and frames() rely on that.
     */
    private static final int RATE = AudioPlayer.SAMPLE_RATE;

    /**
     * The speaker: keeps what is written, and takes each block about as long as a device would
     * (a third of its play time), since the host's AudioTrack does not wait.
     */
    private static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            // Written on the player's thread and read on the test thread.
            synchronized (this) {
                bytes.write(data, 0, data.length);
            }
            try {
                // Example: 4096 bytes are 1024 frames, which is 23 ms at 44100 Hz, so the write is
                // held for 7 ms.
                Thread.sleep(data.length / 4 * 1000L / RATE / 3);
            } catch (InterruptedException e) {
                // The listener cannot throw, so the interrupt is kept as the thread's flag.
                Thread.currentThread().interrupt();
            }
        }

        synchronized byte[] data() {
            return bytes.toByteArray();
        }

        synchronized int frames() {
            return bytes.size() / 4;
        }
    }

    private final Speaker speaker = new Speaker();
    private ActivityController<MainActivity> controller;
    private MainView view;
    private AudioPlayer player;
    private float w;
    private float h;

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void close() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // controller is set only in open(), so every test must call open() first.
        controller.pause().stop().destroy();
    }

    /** Opens the PCM from another app and waits until it is decoded and the player is made. */
    private void open(int channels, byte[] pcm) throws Exception {
        String uri = "file:///music/play.wav";
        TestSupport.register(uri, "Play", RATE, channels, 16, pcm);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri))).setup();
        view = TestSupport.mainView(controller.get());
        TestSupport.surface(view, 720, 1280);
        w = view.getWidthDP();
        h = view.getHeightDP();
        // Bytes over 2 bytes per sample over channels.
        long frames = pcm.length / 2 / channels;
        assertTrue(until(() -> view.getCachedWaveFile() != null
                && view.getCachedWaveFile().getSampleCount() == frames));
        // Right after loading, the player exists but is paused.
        player = field(view, "player");
        assertTrue(player.isPaused());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private boolean until(BooleanSupplier condition) {
        return TestSupport.until(view, condition, 10000);
    }

    private float position() {
        return view.getAudioPosSec();
    }

    /** Lets a block being written end, then draws a frame. */
    private void settle() throws InterruptedException {
        // 60 ms is longer than any block's wait in Speaker.
        Thread.sleep(60);
        TestSupport.frame(view);
    }

    private void tapPlay() {
        // Transport row at h - 72: back at w/2 - 90, rewind at w/2 - 30, play at w/2 + 30,
        // fast-forward at w/2 + 90.
        TestSupport.tap(view, w / 2 + 30, h - 72);
    }

    /** Holds a transport button until the condition holds; returns the file seconds per second written. */
    private float hold(float x, BooleanSupplier condition) throws InterruptedException {
        float from = position();
        int written = speaker.frames();
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, x, h - 72);
        assertTrue(until(condition));
        TestSupport.touch(view, MotionEvent.ACTION_UP, x, h - 72);
        TestSupport.frame(view);
        settle();
        // File seconds moved times RATE, over frames written. Example: moving 1.5 s while RATE *
        // 0.375 frames are written gives 4.
        return (position() - from) * RATE / (speaker.frames() - written);
    }

    /** Presses at x, moves past the right end (fraction 1) and lets go. */
    private void slideToEnd(float x, float y) {
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, x, y);
        TestSupport.frame(view);
        // Past the right end, the slider clamps to its maximum.
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, w + 20, y);
        TestSupport.frame(view);
        TestSupport.touch(view, MotionEvent.ACTION_UP, w + 20, y);
        TestSupport.frame(view);
    }

    @Test
    public void transportMovesThePosition() throws Exception {
        byte[] pcm = TestSupport.tones(RATE, 1, new float[][] {{440f, 3f}});
        open(1, pcm);

        tapPlay();
        assertTrue(until(() -> position() > 0.3f));
        assertTrue(controller.get().isKeepScreenOn());
        // The mono file on both channels, as it is.
        byte[] played = speaker.data();
        // 16384 bytes of mono are 8192 frames. Mono byte i goes to frame i/2, bytes 0-1 on the
        // left and bytes 2-3 on the right.
        for (int i = 0; i < 8 * 1024 * 2; i++) {
            assertEquals(pcm[i], played[i / 2 * 4 + i % 2]);
            assertEquals(pcm[i], played[i / 2 * 4 + 2 + i % 2]);
        }

        tapPlay();
        settle();
        float paused = position();
        int written = speaker.frames();
        settle();
        assertTrue(player.isPaused());
        assertFalse(controller.get().isKeepScreenOn());
        // A delta of 0: the position must not move at all while paused.
        assertEquals(paused, position(), 0f);
        assertEquals(written, speaker.frames());
        Object seekBar = field(view, "seekBar");
        // The seek bar follows the position, and its maximum is the file length of 3 s.
        assertEquals(paused, (float) field(seekBar, "value"), 0f);
        assertEquals(3f, (float) field(seekBar, "maxValue"), 0f);

        // Back to 0; then held while paused, fast-forward runs at 4 and rewind at -4.
        TestSupport.tap(view, w / 2 - 90, h - 72);
        assertEquals(0f, position(), 0f);
        float ff = hold(w / 2 + 90, () -> position() > 1.5f);
        assertEquals(4f, ff, 0.5f);
        float start = position();
        float rew = hold(w / 2 - 30, () -> position() < start - 1f);
        assertEquals(-4f, rew, 0.5f);

        // Dragging the seek bar while playing scrubs to 80 % (2.4 s) and plays on from there.
        tapPlay();
        // The track starts at 16 + 90 dp and is w - 32 - 180 dp wide. 0.8 of it is 80 % of 3 s,
        // which is 2.4 s.
        float sw = w - 32 - 180;
        float y = h - 24;
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, 16 + 90 + 0.8f * sw, y);
        // A press alone scrubs, before any release. 2.35 allows for landing just short of 2.4.
        assertTrue(until(() -> position() >= 2.35f));
        TestSupport.touch(view, MotionEvent.ACTION_UP, 16 + 90 + 0.8f * sw, y);
        TestSupport.frame(view);
        assertTrue(position() < 2.9f);
        assertFalse(player.isPaused());
    }

    @Test
    public void volumeFadesAndReverbFollowsItsSlider() throws Exception {
        // The original plays on the left only, so silence on it shows as equal channels.
        byte[] mono = TestSupport.tones(RATE, 1, new float[][] {{1000f, 1.5f}});
        byte[] pcm = new byte[mono.length * 2];
        // Left carries the tone and right stays zero from the array's creation.
        for (int i = 0; i < mono.length / 2; i++) {
            pcm[i * 4] = mono[i * 2];
            pcm[i * 4 + 1] = mono[i * 2 + 1];
        }
        open(2, pcm);
        Synthesizer synth = field(view, "synthesizer");
        synth.setWaveform(RATE, 440f, Synthesizer.Waveform.SINE);
        assertTrue(until(synth::isSetupDone));
        synth.addNote(0, 69, 0f, 1.5f, 1f, 0f);

        float column = w - 32;
        // y 256 is the row of the reverb slider, and y 292 is the row of the volume slider.
        slideToEnd(16 + column * 0.75f, 256);
        assertEquals(1f, player.getMixerLevel(), 0f);

        // Volume at 0: the notes are silent, and the full reverb leaves the original untouched.
        tapPlay();
        assertTrue(until(() -> position() > 0.3f));
        tapPlay();
        settle();
        byte[] played = speaker.data();
        // Byte for byte the input, over as many bytes as were played.
        assertArrayEquals(Arrays.copyOf(pcm, played.length), played);

        // Volume at 1: the original is silent and the notes play on both channels.
        slideToEnd(16 + column * 0.75f, 292);
        int from = speaker.frames();
        float at = position();
        tapPlay();
        assertTrue(until(() -> position() > at + 0.3f));
        tapPlay();
        settle();
        played = speaker.data();
        int loud = 0;
        // from * 4 skips what was written before this second play.
        for (int i = from * 4; i < played.length; i += 4) {
            assertEquals(played[i], played[i + 2]);
            assertEquals(played[i + 1], played[i + 3]);
            // A nonzero high byte means the sample is at least 256 or is negative.
            loud += played[i + 1] != 0 ? 1 : 0;
        }
        assertTrue(loud > 1000);
    }

    @Test
    public void pendingPlaybackResumesOnlyIfItWasPlaying() throws Exception {
        open(1, TestSupport.tones(RATE, 1, new float[][] {{440f, 2f}}));
        tapPlay();
        assertTrue(until(() -> position() > 0.2f));

        // The history dialog pauses; cancelling it resumes.
        controller.get().showHistoryDialog();
        assertTrue(player.isPaused());
        // Cancel, then idle, so the cancel handling posted to the UI thread runs.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPaused());

        // Paused before the activity pauses: it stays paused when it resumes.
        tapPlay();
        // Paused by the tap before the activity pauses.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPaused());
    }

    @Test
    public void playbackStopsAtTheEndAndStartsAgainFromTheStart() throws Exception {
        byte[] pcm = TestSupport.tones(RATE, 1, new float[][] {{440f, 0.5f}});
        open(1, pcm);
        tapPlay();
        assertTrue(until(player::isStopped));
        // Playback stops exactly at the end of the 0.5 s file.
        assertEquals(0.5f, position(), 1e-4f);
        assertTrue(player.isPaused());
        int written = speaker.frames();
        // At most 2048 frames may be written past the file's end.
        assertTrue(written >= RATE / 2 && written < RATE / 2 + 2048);
        settle();
        assertFalse(controller.get().isKeepScreenOn());

        tapPlay();
        // After the end, play starts again from the beginning.
        assertTrue(position() < 0.25f);
        assertTrue(until(player::isStopped));
        assertTrue(speaker.frames() >= written + RATE / 2);
    }
}
