package jp.co.talvatix.picopiconv.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.audio.decode.WavWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.PcmWriter;
import jp.co.talvatix.picopiconv.resonance.ResonatorBank;

/**
 * Records the microphone at 44100 Hz, mono, 16 bits on its own thread. Each frame read goes to the
 * note detector, sets the level, and is streamed through a PcmWriter to a file in the cache
 * directory; saveTo turns that file into a WAV.
 */
public class AudioRecorder {

    private static final int SAMPLE_RATE = AudioPlayer.SAMPLE_RATE;
    // Samples per frame read from the microphone; a frame is twice as many bytes.
    private static final int FRAME_SAMPLES = 1024;
    private static final String CACHE_NAME = "record.pcm";

    private AudioRecord record;
    private ResonatorBank detector;
    private PcmWriter writer;
    private Thread thread;

    private volatile boolean recording;
    private volatile long recordedSamples;
    // RMS of the last frame in dB, 0 at full scale; minus infinity for silence.
    private volatile float level = Float.NEGATIVE_INFINITY;

    /**
     * Opens the microphone. Returns false when it can't be opened: the AudioRecord is refused or
     * is left uninitialized.
     */
    public boolean prepare() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer holds at least four frames: 1024 * 2 * 4 = 8192 bytes.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, FRAME_SAMPLES * 2 * 4));
        } catch (Exception e) {
            e.printStackTrace();
            record = null;
            return false;
        }
        // The constructor may return an AudioRecord that is not usable instead of throwing, so the
        // state is checked.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            record = null;
            return false;
        }
        // Equal temperament on A4 = 440 Hz, as the keyboard shows it.
        detector = new ResonatorBank(440f, SAMPLE_RATE);
        return true;
    }

    /**
     * Starts capture into the cache file, replacing any earlier take there. Must follow a
     * successful prepare.
     */
    public void start(MainActivity activity) {
        // PcmWriter takes whole frames of 2048 bytes, one read of 1024 samples.
        writer = new PcmWriter(activity, CACHE_NAME, FRAME_SAMPLES * 2);
        recordedSamples = 0;
        record.startRecording();
        // Set before the thread starts, so the loop's first check passes.
        recording = true;
        thread = new Thread(new Runnable() {
            public void run() {
                recordLoop();
            }
        });
        thread.start();
    }

    /**
     * Reads whole frames until stopped. A short read (the microphone stopped or failed) ends the
     * loop, and its partial frame is dropped because PcmWriter takes whole frames only.
     */
    private void recordLoop() {
        short[] samples = new short[FRAME_SAMPLES];
        byte[] bytes = new byte[FRAME_SAMPLES * 2];
        while (recording) {
            int count = record.read(samples, 0, FRAME_SAMPLES);
            if (count < FRAME_SAMPLES) {
                break;
            }
            detector.process(samples, count);

            double sum = 0;
            for (int i = 0; i < count; i++) {
                sum += (double) samples[i] * samples[i];
                // 16-bit little-endian, as the WAV holds it.
                bytes[i * 2] = (byte) samples[i];
                bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
            }
            // RMS against 32768. All zeros gives log10(0), minus infinity, and half scale gives
            // about -6 dB.
            level = (float) (20 * Math.log10(Math.sqrt(sum / count) / 32768.0));

            writer.write(bytes);
            // Only the recording thread writes this; volatile lets other threads read it.
            recordedSamples += count;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Stops capture, waits for the recording thread and closes the cache file. The take stays
     * there for saveTo.
     */
    public void stop() {
        // The loop sees the flag only after its current read returns.
        recording = false;
        record.stop();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;
        // Closed after the join, so no write from the loop can follow the close.
        writer.close();
        writer = null;
    }

    /**
     * Stops capture if it runs and frees the microphone.
     */
    public void release() {
        if (recording) {
            stop();
        }
        record.release();
        record = null;
    }

    /** Seconds recorded so far, whole seconds. */
    public int getDurationSeconds() {
        // For example, 100000 samples give 2.
        return (int) (recordedSamples / SAMPLE_RATE);
    }

    public float getLevel() {
        return level;
    }

    public ResonatorBank getDetector() {
        return detector;
    }

    /**
     * Writes the stopped take as dir/name, a 16-bit mono WAV at 44100 Hz, from the cache file.
     */
    public void saveTo(Context context, File dir, String name) {
        File source = new File(context.getCacheDir(), CACHE_NAME);
        WavWriter wav = new WavWriter(SAMPLE_RATE, 16, 1);
        // The data size in bytes is taken from the cache file before the copy.
        wav.open(dir, name, (int) source.length());
        try {
            InputStream input = new FileInputStream(source);
            byte[] buffer = new byte[FRAME_SAMPLES * 2];
            int size;
            while ((size = input.read(buffer)) > 0) {
                wav.write(buffer, size);
            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closed even when the copy failed.
        wav.close();
    }
}
