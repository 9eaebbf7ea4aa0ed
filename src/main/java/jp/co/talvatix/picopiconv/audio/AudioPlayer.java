package jp.co.talvatix.picopiconv.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.audio.decode.PcmUtils;
import app.audio.decode.WaveFile;
import app.common.media.lib.decode.AudioSink;

import java.util.ArrayDeque;
import java.util.Arrays;

import jp.co.talvatix.picopiconv.MainActivity;

/**
 * Plays one opened file on its own thread into a streaming AudioTrack, as 16-bit stereo at
 * SAMPLE_RATE: the file's PCM at the fade level of the gain, plus the synthesizer's notes through
 * the mixer (the reverb). Fast-forward, rewind and seek scrubbing read the file at another speed
 * through WaveResampler. Only that thread drives the track; the other threads set what it should
 * do. Positions are counted in frames of the file, which is decoded at SAMPLE_RATE.
 */
public class AudioPlayer {
    public static final int SAMPLE_RATE = 44100;

    // Frames per block written to the track.
    private static final int BLOCK = 1024;
    private static final float FAST_FORWARD_SPEED = 4f;
    private static final float REWIND_SPEED = -4f;
    // Fastest scrub in file frames per frame written; a seek farther than one block at this speed
    // jumps to a block before its target.
    private static final float MAX_SCRUB_SPEED = 8f;
    // File frames a block may read: the farthest travel, plus the resampler's taps either side.
    private static final int MAX_SPAN = (int) (MAX_SCRUB_SPEED * BLOCK) + 16;
    private static final long IDLE_WAIT_MS = 50;

    /** What one written block holds: the track frames from start on play file frames from..to. */
    private static class Mark {
        final int start;
        final double from;
        final double to;

        Mark(int start, double from, double to) {
            this.start = start;
            this.from = from;
            this.to = to;
        }
    }

    private final MainActivity activity;
    private final WaveFile source;
    private final Synthesizer synthesizer;
    private final AudioSink mixer;
    private final AudioTrack track;
    private final int bufferFrames;
    private final int channels;
    private final int bytesPerSample;
    private final Thread thread;

    // The fields below are guarded by this.
    private boolean playing = false;
    // Whether applyPending plays. savePending sets it and applyPending uses it up; with nothing
    // saved it plays, so that after a conversion (which only pauses) the notes are heard.
    private boolean pendingPlay = true;
    private boolean fastForward = false;
    private boolean rewinding = false;
    private boolean seeking = false;
    private boolean seekMoved = false;
    private double seekTarget;
    private float seekRate;
    // The file frame the next block starts at.
    private double readPos;
    // Set when readPos was moved: the track must drop what it holds, and readPos is then what is
    // heard.
    private boolean flushPending = false;
    private boolean trackPlaying = false;
    private boolean released = false;
    // Blocks written since the last flush, whose head counts from 0.
    private final ArrayDeque<Mark> marks = new ArrayDeque<>();
    private int writtenFrames = 0;

    private volatile float gain;
    private volatile float noteLevel;

    // The player thread's buffers.
    private final byte[] raw;
    private final short[] fileSamples;
    private final short[] left = new short[MAX_SPAN];
    private final short[] right = new short[MAX_SPAN];
    private final short[] notes = new short[MAX_SPAN];
    private final short[] outLeft = new short[BLOCK];
    private final short[] outRight = new short[BLOCK];
    private final short[] outNotes = new short[BLOCK];
    private final byte[] out = new byte[BLOCK * 4];

    /**
     * Starts the player thread, paused at startSeconds.
     */
    public AudioPlayer(MainActivity activity, WaveFile file, Synthesizer synthesizer, float startSeconds) {
        this.activity = activity;
        this.source = file;
        this.synthesizer = synthesizer;
        this.mixer = new AudioSink(SAMPLE_RATE);
        this.channels = file.getChannels();
        this.bytesPerSample = file.getBitsPerSample() / 8;
        // One block's read in the file's own format: MAX_SPAN frames of channels samples of
        // bytesPerSample bytes each.
        this.raw = new byte[MAX_SPAN * channels * bytesPerSample];
        this.fileSamples = new short[MAX_SPAN * channels];
        // For example, 2.5 s starts at file frame 110250.
        this.readPos = startSeconds * SAMPLE_RATE;

        int minBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least two blocks, 1024 * 4 * 2 = 8192 bytes, so one block can be written while the
        // one before it plays.
        int bufferBytes = Math.max(minBytes, BLOCK * 4 * 2);
        // A 16-bit stereo frame is 4 bytes.
        this.bufferFrames = bufferBytes / 4;
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes,
                AudioTrack.MODE_STREAM);

        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playLoop();
            }
        }, "AudioPlayer");
        this.thread.start();
    }

    public synchronized void play() {
        // From the end, play starts again from the beginning.
        if (isStopped()) {
            moveTo(0);
        }
        setPlaying(true);
    }

    public synchronized void pause() {
        if (playing) {
            // Drops the written blocks not yet heard, so the next play resumes where it was heard,
            // not at readPos, which runs ahead by the track's buffer.
            cut();
            setPlaying(false);
        }
    }

    public synchronized boolean isPaused() {
        return !playing;
    }

    /** True when playback has ended at the end of the file. */
    public synchronized boolean isStopped() {
        return !playing && heardFrames() >= endFrames();
    }

    /** Back to the start, playing on if it was playing. */
    public synchronized void rewind() {
        moveTo(0);
    }

    public synchronized void setFastForward(boolean on) {
        // Paused, the track would still sound the fast blocks it holds; cutting stops them.
        // Playing, the buffered blocks play out and normal play goes on from readPos.
        if (!on && fastForward && !playing) {
            cut();
        }
        fastForward = on;
        notifyAll();
    }

    public synchronized void setRewind(boolean on) {
        if (!on && rewinding && !playing) {
            cut();
        }
        rewinding = on;
        notifyAll();
    }

    /**
     * While active, playback follows seconds: playing, each move of it is scrubbed through in one
     * block, and while it holds still playback goes on at rate; paused, the position just moves
     * there.
     */
    public synchronized void requestSeek(float rate, boolean active, float seconds) {
        double target = (double) seconds * SAMPLE_RATE;
        // A repeated target while seeking is no move, so holding still plays on at rate instead of
        // jumping again.
        if (active && (!seeking || target != seekTarget)) {
            seekTarget = target;
            if (playing) {
                seekMoved = true;
            } else {
                moveTo(target);
            }
        }
        seeking = active;
        seekRate = rate;
    }

    /** Remembers whether it is playing, for applyPending. */
    public synchronized void savePending() {
        pendingPlay = playing;
    }

    /** Plays again if it was playing when savePending was called, or if nothing was saved. */
    public synchronized void applyPending() {
        if (pendingPlay) {
            play();
        }
        pendingPlay = true;
    }

    /** Seconds of the file heard so far. */
    public synchronized float getPosition() {
        return (float) (heardFrames() / SAMPLE_RATE);
    }

    /** The file's length in seconds. */
    public float getLengthSeconds() {
        // The cast comes before the division, so fractions of a second are kept.
        return (float) endFrames() / SAMPLE_RATE;
    }

    /** Seconds decoded so far. */
    public float getFileSeconds() {
        return (float) source.getSampleCount() / SAMPLE_RATE;
    }

    /** Seconds between writing a frame and hearing it: the track's buffer. */
    public float getLatency() {
        return (float) bufferFrames / SAMPLE_RATE;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public float getGain() {
        return gain;
    }

    /** The level of the synthesized notes, 0 to 1. */
    public void setNoteLevel(float noteLevel) {
        this.noteLevel = noteLevel;
        synthesizer.setGain(noteLevel);
    }

    public float getNoteLevel() {
        return noteLevel;
    }

    /** The mixer's (reverb) level, 0 to 1. */
    public void setMixerLevel(float level) {
        mixer.setLevel(level);
    }

    public float getMixerLevel() {
        return mixer.getLevel();
    }

    public AudioSink getMixer() {
        return mixer;
    }

    public WaveFile getSource() {
        return source;
    }

    /** Stops the thread and frees the track; the file stays the caller's. */
    public void release() {
        // The flag is set under the lock and notifyAll ends the thread's wait. The join runs
        // outside the lock because the thread needs the lock to see the flag. The track is freed
        // only after the join, so the thread never writes to a freed track.
        synchronized (this) {
            released = true;
            setPlaying(false);
            notifyAll();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        track.release();
    }

    private void setPlaying(boolean on) {
        if (playing != on) {
            playing = on;
            final boolean keepOn = on;
            // The screen stays on while playing.
            activity.runOnUi(new Runnable() {
                @Override
                public void run() {
                    activity.setKeepScreenOn(keepOn);
                }
            });
        }
        // Wakes the player thread even when nothing changed, so it looks at the state again at
        // once.
        notifyAll();
    }

    /** Moves the position; what the track holds is dropped. */
    private void moveTo(double frame) {
        readPos = frame;
        // The same flag makes playLoop drop a block rendered while the move happened.
        flushPending = true;
        notifyAll();
    }

    /** Stops where it is heard now, dropping what is written but not heard. */
    private void cut() {
        moveTo(heardFrames());
    }

    /** The file's length in frames: its duration, or what is decoded when that is longer. */
    private long endFrames() {
        // A duration of 0 leaves the decoded count. For example, 3000 ms gives 132300 frames.
        return Math.max(source.getDurationMs() * SAMPLE_RATE / 1000, source.getSampleCount());
    }

    /** The file frame heard now, from the track's head in the blocks written since the flush. */
    private double heardFrames() {
        // Nothing has been written since the flush, so the position is where the next block will
        // start.
        if (flushPending || marks.isEmpty()) {
            return readPos;
        }
        int head = track.getPlaybackHeadPosition();
        // Drops blocks the head has passed but keeps the last, so a position is always known. For
        // example, head 2500 with marks at 0, 1024 and 2048 keeps 2048 and reads 452/1024 of it.
        while (marks.size() > 1 && head >= marks.peekFirst().start + BLOCK) {
            marks.removeFirst();
        }
        Mark mark = marks.peekFirst();
        // Clamped to 0..1 in case the head is before the block or past the last block written.
        float played = Math.max(0, Math.min(BLOCK, head - mark.start)) / (float) BLOCK;
        // Interpolates from..to, so scrubbed and reversed blocks report a position that moves
        // their way.
        return mark.from + (mark.to - mark.from) * played;
    }

    /**
     * The speed of the next block in file frames per frame written, or NaN when nothing is to be
     * written. Reaching the end of the file while playing stops playback.
     */
    private float nextStep() {
        // Paused, requestSeek has already moved readPos, so seeking alone writes nothing.
        if (seeking && playing) {
            if (!seekMoved) {
                return seekRate;
            }
            seekMoved = false;
            double distance = seekTarget - readPos;
            double far = MAX_SCRUB_SPEED * BLOCK;
            // Jumps to one block short of a far target, so a block travels at most 8 * 1024 = 8192
            // frames. For example, a target of 100000 from 0 restarts at 91808 with step 8.
            if (Math.abs(distance) > far) {
                readPos = seekTarget - Math.signum(distance) * far;
                distance = seekTarget - readPos;
            }
            // The step that makes the block end on the target, e.g. 2048 frames ahead gives 2.
            return (float) (distance / BLOCK);
        }
        float step;
        if (fastForward) {
            step = FAST_FORWARD_SPEED;
        } else if (rewinding) {
            step = REWIND_SPEED;
        } else if (playing) {
            step = 1f;
        } else {
            return Float.NaN;
        }
        // Only forward motion stops playback at the end; rewinding to 0 just idles and leaves
        // playing as it is.
        if (step > 0 && readPos >= endFrames()) {
            setPlaying(false);
            return Float.NaN;
        }
        if (step < 0 && readPos <= 0) {
            return Float.NaN;
        }
        return step;
    }

    private void playLoop() {
        while (true) {
            double from;
            float step;
            synchronized (this) {
                if (released) {
                    return;
                }
                if (flushPending) {
                    // The track is paused first, because AudioTrack ignores flush while it is
                    // playing.
                    track.pause();
                    track.flush();
                    trackPlaying = false;
                    marks.clear();
                    // Marks count from 0 again, as the head does after the flush.
                    writtenFrames = 0;
                    flushPending = false;
                }
                step = nextStep();
                if (Float.isNaN(step)) {
                    try {
                        // Releases the lock until a setter calls notifyAll, or for at most 50 ms.
                        wait(IDLE_WAIT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (!trackPlaying) {
                    track.play();
                    trackPlaying = true;
                }
                // Only from and step leave the lock. Rendering and the write run outside it, so
                // the setters never wait while the write blocks.
                from = readPos;
            }

            renderBlock(from, step);
            // In streaming mode the write blocks until the track has room, which paces the loop to
            // real time.
            track.write(out, 0, out.length);

            synchronized (this) {
                // A move while the block was made: the flush drops it.
                if (!flushPending) {
                    // Clamped at 0 when rewinding, and at the end when moving forward, so the next
                    // nextStep sees readPos >= end and stops.
                    double to = Math.max(0, from + step * BLOCK);
                    long end = endFrames();
                    if (step > 0 && to > end) {
                        to = Math.max(from, end);
                    }
                    marks.addLast(new Mark(writtenFrames, from, to));
                    writtenFrames += BLOCK;
                    readPos = to;
                    // Trims marks already heard so the deque stays short.
                    heardFrames();
                }
            }
        }
    }

    /**
     * Fills out with one block that starts at file frame from and moves step frames a frame: the
     * file at the gain's fade level plus the notes through the mixer on both channels.
     */
    private void renderBlock(double from, float step) {
        double last = from + step * BLOCK;
        // Taps for the resampler plus half a step on each side. At step 8 the margin is 6, and
        // span is at most 8192 + 12 + 2 = 8206 frames, inside MAX_SPAN.
        int margin = (int) Math.abs(step) / 2 + 2;
        long lo = Math.max(0, (long) Math.floor(Math.min(from, last)) - margin);
        int span = (int) ((long) Math.ceil(Math.max(from, last)) - lo) + margin;
        // Where from falls inside the window read from lo.
        float phase = (float) (from - lo);

        // Past the decoded data nothing is read, and the zeros stay.
        Arrays.fill(fileSamples, 0, span * channels, (short) 0);
        // The seek is in bytes: lo frames times channels times bytes per sample.
        source.seek(lo * channels * bytesPerSample);
        source.read(raw, fileSamples, span * channels, null);
        for (int i = 0; i < span; i++) {
            left[i] = fileSamples[i * channels];
            // A mono file gives its one channel to both sides.
            right[i] = fileSamples[i * channels + (channels > 1 ? 1 : 0)];
        }
        WaveResampler.resample(outLeft, BLOCK, left, phase, step, step);
        WaveResampler.resample(outRight, BLOCK, right, phase, step, step);

        // Notes are rendered only once the synthesizer has a voice (set up after a conversion).
        if (synthesizer.getNoteCount() > 0 && synthesizer.isSetupDone()
                && synthesizer.getCurrentWave() != null) {
            Arrays.fill(notes, 0, span, (short) 0);
            // Notes are rendered at the same file frames as the read and go through the same
            // resample, so they follow the file's position and speed.
            synthesizer.renderNotes(SAMPLE_RATE, lo, notes, span);
            WaveResampler.resample(outNotes, BLOCK, notes, phase, step, step);
        } else {
            Arrays.fill(outNotes, (short) 0);
        }
        mixer.process(outNotes, BLOCK);

        float fileGain = PcmUtils.fadeGain(gain);
        for (int i = 0; i < BLOCK; i++) {
            short l = PcmUtils.clampAdd(outNotes[i], outLeft[i] * fileGain);
            short r = PcmUtils.clampAdd(outNotes[i], outRight[i] * fileGain);
            // Interleaved left, right as 16-bit little-endian, as ENCODING_PCM_16BIT stereo takes
            // it.
            out[i * 4] = (byte) l;
            out[i * 4 + 1] = (byte) (l >> 8);
            out[i * 4 + 2] = (byte) r;
            out[i * 4 + 3] = (byte) (r >> 8);
        }
    }
}
