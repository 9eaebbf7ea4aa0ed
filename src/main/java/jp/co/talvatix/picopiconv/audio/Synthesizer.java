/*
 * Collects note events, builds a Voice for the chosen waveform and base pitch on a background
 * thread, and renders the notes block by block into a stereo 16-bit WAV or ADTS file on a second
 * thread. When the player's source gain is positive, the source audio is mixed in. renderNotes and
 * getNotesInRange each keep a cursor into the note list, so each forward call skips notes that
 * have already finished; a call that moves backwards restarts from the head. Both scans stop at
 * the first note that starts past their window, so notes must be added in start-time order.
 * Rendering must wait for isSetupDone, and startRender must run before isRenderDone.
 */
package jp.co.talvatix.picopiconv.audio;

import android.content.Context;

import app.audio.decode.AdtsUtils;
import app.common.media.lib.decode.AudioSink;
import app.audio.decode.PcmUtils;
import app.audio.decode.WaveFile;
import app.audio.decode.WavWriter;
import app.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import jp.co.talvatix.picopiconv.R;
import jp.co.talvatix.picopiconv.resonance.Tracker;
import jp.co.talvatix.picopiconv.synth.FmVoice;
import jp.co.talvatix.picopiconv.synth.OscillatorVoice;
import jp.co.talvatix.picopiconv.synth.Voice;

public class Synthesizer
{
    /** 波形種類 */
    public static enum Waveform  {
        /**
         * Constant order must match waveNameIds, because names are looked up by ordinal.
         */
        SINE, TRI, PULSE_1_1, PULSE_1_3, PULSE_1_7, SAW, NOISE, FM_BELL, FM_PIANO
    }

    /**
     * Note events in the order addNote received them; start and length are in seconds.
     */
    LinkedList<NoteEvent> notes = new LinkedList<>();

    /**
     * Volume passed to the current voice by setGain, and to each new voice when the setup thread
     * builds it.
     */
    private float gain;

    /**
     * Player whose source file and mixer the next render uses; set by startRender and cleared when
     * renderToFile finishes.
     */
    private AudioPlayer renderSource;
    private Thread renderThread;
    private Thread startThread;

    private Voice voice;
    private Waveform currentWave;
    /**
     * Written by the render thread once per block and reaches 1 on the last block; getProgress
     * reads it from other threads.
     */
    private float progress;

    /**
     * Cursor for renderNotes: the sample position of the last call, and the index of the first
     * note whose tail had not yet ended.
     */
    private long lastPosition = 0;
    private int notesCursor = 0;
    private AudioSink sink;

    /**
     * The same pair of cursor values for getNotesInRange, with the window start in seconds.
     */
    private float lastStart = 0;
    private int noteIndex = 0;

    /**
     * Starts at -1 and currentWave starts null, so the first setWaveform with a real wave builds a
     * voice.
     */
    private float lastBasePitch = -1;

    public static String getWaveName(Context context, Waveform wave) {
        return context.getString(waveNameIds[wave.ordinal()]);
    }

    /**
     * Compares name against each wave's string resolved through the given context and returns the
     * first match, or null if none matches; name must not be null.
     */
    public static Waveform findWaveByName(Context context, String name) {
        for (int i = 0; i < waveNameIds.length; i ++) {
            if (name.equals(context.getString(waveNameIds[i]))) {
                return Waveform.values()[i];
            }
        }
        return null;
    }

    public class NoteEvent {
        public int note;
        public float start;
        public float length;
        public float volume;
    }

    /**
     * Runs on the render thread. Each 1024-frame block renders the notes in mono, passes them
     * through the player's mixer, copies them to the right channel, adds the scaled source, and
     * writes interleaved 16-bit little-endian stereo.
     */
    private void renderToFile(File outFile, String title, boolean wav) {
        WaveFile inputFile = renderSource.getSource();

        float gain = PcmUtils.fadeGain(renderSource.getGain());
        int blockSize = 1024;
        int channel = inputFile.getChannels();
        int bitsPerSample = inputFile.getBitsPerSample();

        float totalLength = getTotalLength();
        // Example: notes whose tails end at 14 s, with a 20 s source and positive gain, give a 20
        // s output.
        if (totalLength < inputFile.getDurationMs() / 1000.0f && gain > 0)
            totalLength = inputFile.getDurationMs() / 1000.0f;

        // The block count truncates, so a partial last block is dropped.
        int totalBlocks = (int)(voice.getSampleRate() * totalLength / blockSize);

        AdtsUtils a = null;
        WavWriter w = null;

        if (wav) {
            w = new WavWriter(inputFile.getSampleRate(), 16, 2);
            // Data size is frames × 2 channels × 2 bytes, which matches the 4096 bytes of be
            // written per block; 861 blocks give 3,526,656 bytes.
            w.open(outFile, title, totalBlocks * 2 * blockSize * 2);
        }
        else {
            a = new AdtsUtils(outFile, title, 2);
        }

        short [] waves0 = new short[blockSize];
        short [] waves1 = new short[blockSize];

        byte [] be = new byte[blockSize * 4];
        // Raw input sized for 1024 stereo frames, at 3 bytes per sample for 24-bit and 2
        // otherwise; whs receives the decoded 16-bit samples, still interleaved.
        byte [] wh = new byte[(bitsPerSample == 24) ? (blockSize * 6) : (blockSize * 4)];
        short [] whs = new short[blockSize * 2];

        short [] wa0 = new short[blockSize];
        short [] wa1 = new short[blockSize];

        for (int bi = 0; bi < totalBlocks; bi++) {
            progress = bi / (float)(totalBlocks - 1);

            Arrays.fill(waves0, (short)0);
            renderNotes(voice.getSampleRate(), bi * blockSize, waves0, blockSize);
            // The mixer processes only the mono synth signal, before it is duplicated into the
            // right channel.
            sink.process(waves0, blockSize);
            System.arraycopy(waves0, 0, waves1, 0, blockSize);

            if (gain > 0) {
                Arrays.fill(wh, (byte)0);

                // Offset of this block in samples across all channels, scaled by bytes per sample;
                // block 2 of 16-bit stereo gives 2 × 1024 × 2 × 2 = 8192.
                int pos = bi * blockSize * channel;
                if (bitsPerSample == 24)
                    inputFile.seek(pos * 3);
                else
                    inputFile.seek(pos * 2);

                inputFile.read(wh, whs, blockSize * channel, null);

                // Stereo input is split into left and right; mono input feeds both channels.
                if (channel >= 2) {
                    PcmUtils.deinterleave(wa0, wa1, whs, blockSize);
                }
                else {
                    System.arraycopy(whs, 0, wa0, 0, blockSize);
                    System.arraycopy(whs, 0, wa1, 0, blockSize);
                }

                for (int i = 0; i < blockSize; i++) {
                    // Each source sample is scaled by gain and summed into the synth sample
                    // through PcmUtils.clampAdd.
                    waves0[i] = PcmUtils.clampAdd(waves0[i], wa0[i] * gain);
                    waves1[i] = PcmUtils.clampAdd(waves1[i], wa1[i] * gain);
                }
            }

            // Low byte first, left then right, giving interleaved little-endian 16-bit frames.
            for (int i = 0; i < blockSize; i++) {
                be[i * 4 + 0] = (byte)(waves0[i] & 0xff);
                be[i * 4 + 1] = (byte)(waves0[i] >> 8 & 0xff);
                be[i * 4 + 2] = (byte)(waves1[i] & 0xff);
                be[i * 4 + 3] = (byte)(waves1[i] >> 8 & 0xff);
            }

            // Only the ADTS writer is told which write is the final one.
            boolean lastBlock = (bi == totalBlocks - 1);
            if (wav) {
                w.write(be, be.length);
            }
            else {
                a.write(be, 0, be.length, lastBlock);
            }
        }

        if (wav) {
            w.close();
        }
        else {
            a.close();
        }

        // Both fields are dropped once the file is closed, so another render needs a new
        // startRender.
        renderSource = null;
        sink = null;
    }

    /** レンダリング進捗率の取得 */
    public float getProgress() { return progress; }

    /**
     * If the voice is still being built, the setup thread applies this gain when it finishes.
     */
    public void setGain(float newGain)
    {
        gain = newGain;
        if (voice != null) voice.setVolume(gain);
    }

    /** 波形の変更 */
    public synchronized void setWaveform(final int sampleRate, final float basePitch, final Waveform newWave)
    {
        // No work if both the wave and the base pitch are unchanged.
        if (currentWave == newWave && basePitch == lastBasePitch) return;

        // The voice is built on a separate thread; isSetupDone reports when it finishes and
        // voice is null until then.
        startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // renderNotes dereferences voice, so it must not run from this point until
                // isSetupDone reports true.
                voice = null;

                switch (newWave) {
                    case SINE:      voice = new OscillatorVoice(OscillatorVoice.Waveform.SINE, basePitch, sampleRate); break;
                    case TRI:       voice = new OscillatorVoice(OscillatorVoice.Waveform.TRI, basePitch, sampleRate); break;
                    case SAW:       voice = new OscillatorVoice(OscillatorVoice.Waveform.SAW, basePitch, sampleRate); break;
                    case PULSE_1_1: voice = new OscillatorVoice(OscillatorVoice.Waveform.PULSE_1_1, basePitch, sampleRate); break;
                    case PULSE_1_3: voice = new OscillatorVoice(OscillatorVoice.Waveform.PULSE_1_3, basePitch, sampleRate); break;
                    case PULSE_1_7: voice = new OscillatorVoice(OscillatorVoice.Waveform.PULSE_1_7, basePitch, sampleRate); break;
                    case NOISE:     voice = new OscillatorVoice(OscillatorVoice.Waveform.NOISE, basePitch, sampleRate); break;
                    case FM_BELL:   voice = new FmVoice(FmVoice.FmType.FM_TUBULAR, basePitch, sampleRate); break;
                    case FM_PIANO:  voice = new FmVoice(FmVoice.FmType.FM_PIANO, basePitch, sampleRate); break;
                    // Unreachable for the listed enum values; any other value throws
                    // NullPointerException below, as voice stays null.
                    default:        DebugLog.flush();
                }

                voice.setVolume(gain);
                // Recorded only after the voice exists, so setWaveform's unchanged check compares
                // against the last finished setup.
                currentWave = newWave;
                lastBasePitch = basePitch;
            }
        });
        startThread.start();
    }

    /**
     * Appends without sorting, and ignores track and pan; callers must add notes in start order.
     */
    public void addNote(@SuppressWarnings("unused")int track, int noteNumber, float start, float length, float volume, @SuppressWarnings("unused") float pan)
    {
        NoteEvent e = new NoteEvent();

        e.note = noteNumber;
        e.start = start;
        e.length = length;
        e.volume = volume;

        notes.add(e);
    }

    /**
     * Renders every note that overlaps the bufferLength samples starting at sample pos, counting
     * each note as sounding for 4 s past its length. Example: at 44100 Hz, pos 88200 starts the
     * window at 2.0 s, and a note at 0.5 s lasting 1 s still counts, because 0.5 + 1 + 4 = 5.5 ≥
     * 2.
     */
    public synchronized void renderNotes(int sampleRate, long pos, short [] buffer, int bufferLength) {

        float start = pos / (float) sampleRate;
        float length = bufferLength / (float) sampleRate;
        ListIterator<NoteEvent> event;

        // A position earlier than the last call restarts from the first note; otherwise the scan
        // resumes at the saved cursor.
        if (pos < lastPosition) {
            event = notes.listIterator(0);
        }
        else {
            event = notes.listIterator(notesCursor);
            if (event == null) event = notes.listIterator(0);
        }

        lastPosition = pos;

        while (event.hasNext()) {
            NoteEvent e = event.next();
            if (e.start + e.length + 4.0f >= start) {
                // Steps back so that this first still-sounding note is both the saved cursor and
                // the first note rendered.
                event.previous();
                break;
            }
        }

        notesCursor = event.nextIndex();

        while (event.hasNext()) {
            NoteEvent e = event.next();
            // Relies on start order: every later note starts at or after this one.
            if (e.start >= start + length) break;
            voice.render(e, sampleRate, pos, buffer, bufferLength);
        }
    }

    /** ファイル書き出し */
    public void startRender(final File outFile, final String title, final AudioPlayer source, final boolean writeAsWave)
    {
        // Resets the player's mixer and starts renderToFile on a new thread; callers poll
        // getProgress and isRenderDone.
        renderSource = source;

        sink = source.getMixer();
        sink.reset();

        progress = 0;

        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderToFile(outFile, title, writeAsWave);
            }
        });
        renderThread.start();
    }

    public void runTracker(Tracker tracker) {

        int count = tracker.getCount();
        throw new NullPointerException();
    }

    /**
     * Returns notes that end at or after start and begin at or before end, both bounds inclusive,
     * with no 4 s tail. For example, a note at 1 s lasting 0.5 s is returned for start 1.5 but not
     * for start 1.6.
     */
    public NoteEvent [] getNotesInRange(float start, float end) {
        ListIterator<NoteEvent> event;

        // A start earlier than the last call restarts from the head; otherwise the scan resumes
        // from noteIndex.
        if (start < lastStart || (event = notes.listIterator(noteIndex)) == null)
            event = notes.listIterator(0);

        lastStart = start;

        while (event.hasNext()) {
            NoteEvent e = event.next();
            if (e.start + e.length >= start) {
                event.previous();
                break;
            }
        }

        noteIndex = event.nextIndex();

        ArrayList<NoteEvent> results = new ArrayList<>();

        while (event.hasNext()) {
            NoteEvent e = event.next();
            if (e.start > end) break;
            results.add(e);
        }

        return results.toArray(new NoteEvent[results.size()]);
    }

    /** 現在の波形 */
    public Waveform getCurrentWave()
    {
        return currentWave;
    }

    /**
     * Latest note end plus the 4 s tail, or 0 when there are no notes; notes (1 s, 2 s) and (5 s,
     * 0.5 s) give 9.5.
     */
    public float getTotalLength() {
        float result = 0;

        for (NoteEvent e : notes) {
            float end = e.start + e.length + 4.0f;
            if (end > result) result = end;
        }

        return result;
    }

    public int getNoteCount() {
        return notes.size();
    }

    public float getGain() {
        return gain;
    }

    /**
     * Cursors return to zero so they never index past the emptied list.
     */
    public void clearNotes() {
        notes.clear();

        lastPosition = 0;
        notesCursor = 0;
        lastStart = 0;
        noteIndex = 0;
    }

    /** 処理状態を返します。 */
    public boolean isRenderDone() {
        return !renderThread.isAlive();
    }

    public boolean isSetupDone() {
        // True before any setWaveform call, because no setup thread exists yet.
        return (startThread == null) ? true : !startThread.isAlive();
    }

    private static int [] waveNameIds = {
            R.string.wave_sine,
            R.string.wave_triangle,
            R.string.wave_pulse_1_1,
            R.string.wave_pulse_1_3,
            R.string.wave_pulse_1_7,
            R.string.wave_saw,
            R.string.wave_noise,
            R.string.wave_fm_bell,
            R.string.wave_fm_piano
    };
}
