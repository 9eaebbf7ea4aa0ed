package app.audio.decode;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

/**
 * Decoded PCM of one opened file. AudioFileLoader appends to it from its decode thread while the
 * player, the analyzer and the renderer seek and read what has been decoded so far.
 */
public class WaveFile {

    private AudioFileLoader loader;

    private int sampleRate;
    private int bitsPerSample;
    private int channels;
    private String title;
    private Uri uri;
    private long durationMs;

    // The PCM as decoded, in the format given by setFormat; only the first length bytes are data.
    private byte[] data;
    private int length;
    // Read position in bytes.
    private long position;

    private volatile boolean ready;
    private volatile boolean success;
    private volatile boolean failed;

    /**
     * Starts decoding the uri, resampled to sampleRate, and returns at once; isReady tells when the
     * file has opened or failed to.
     */
    public static WaveFile load(Context context, Uri uri, int sampleRate) {
        WaveFile file = new WaveFile();
        file.loader = new AudioFileLoader();
        file.loader.setTargetRate(sampleRate);
        file.loader.start(file, context, uri);
        return file;
    }

    public void setFormat(int rate, int bits, int channels) {
        this.sampleRate = rate;
        this.bitsPerSample = bits;
        this.channels = channels;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setDuration(long ms) {
        this.durationMs = ms;
    }

    /**
     * Sets up the store before the first write, sized for the whole duration so it seldom grows.
     */
    public synchronized void start(Context context) {
        data = new byte[(int) (durationMs * sampleRate / 1000) * WavWriter.bytesPerFrame(channels, bitsPerSample)];
        length = 0;
    }

    /** Appends size bytes of decoded PCM. */
    public synchronized void write(byte[] buffer, int size) {
        if (length + size > data.length) {
            data = Arrays.copyOf(data, Math.max(length + size, data.length * 2));
        }
        System.arraycopy(buffer, 0, data, length, size);
        length += size;
    }

    /** Called when everything has been written; each write is readable already. */
    public void finish() {
    }

    public void setOpened(boolean opened) {
        success = opened;
        ready = true;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSuccess() {
        return success;
    }

    /** True when decoding failed after the file had opened. */
    public boolean isFailed() {
        return failed;
    }

    /** Puts the read position at the start, before the player is made. */
    public void prepare() {
        seek(0);
    }

    public synchronized void seek(long bytePosition) {
        position = bytePosition;
    }

    /**
     * Reads up to samples samples of 16 or 24 bits from the position into out as 16-bit samples,
     * through raw, and moves the position past them. Past the decoded data nothing is read, and out
     * keeps what it held. Returns the number of samples read.
     */
    public synchronized int read(byte[] raw, short[] out, int samples, Object unused) {
        int bytes = bitsPerSample / 8;
        int count = (int) Math.max(0, Math.min(samples, (length - position) / bytes));
        System.arraycopy(data, (int) position, raw, 0, count * bytes);
        if (bitsPerSample == 24) {
            PcmUtils.unpack24BitSamples(out, raw, count);
        } else {
            PcmUtils.bytesToShorts(out, raw, count);
        }
        position += count * bytes;
        return count;
    }

    /** Frames decoded so far. */
    public synchronized long getSampleCount() {
        return WavWriter.bytesToSamples(channels, bitsPerSample, length);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /** Stops the loader, then frees the data. */
    public void release() {
        // Not under the lock: the decode thread may need it for a last write before it ends.
        loader.stop();
        synchronized (this) {
            data = null;
            length = 0;
        }
    }
}
