package app.audio.decode;

import android.content.Context;
import android.net.Uri;

// SKELETON: to be written
public class WaveFile {
    public static WaveFile load(Context context, Uri uri, int sampleRate) { return new WaveFile(); }
    public void setFormat(int rate, int bits, int channels) { }
    public void setTitle(String title) { }
    public void setUri(Uri uri) { }
    public void setDuration(long ms) { }
    public void start(Context context) { }
    public void write(byte[] data, int size) { }
    public void finish() { }
    public void setOpened(boolean opened) { }
    public void setFailed(boolean failed) { }
    public boolean isReady() { return false; }
    public boolean isSuccess() { return false; }
    public boolean isEnded() { return false; }
    public void prepare() { }
    public void seek(long bytePosition) { }
    public int read(byte[] raw, short[] out, int samples, Object unused) { return 0; }
    public long getSampleCount() { return 0; }
    public int getSampleRate() { return 0; }
    public int getChannels() { return 0; }
    public int getBitsPerSample() { return 0; }
    public String getTitle() { return null; }
    public Uri getUri() { return null; }
    public long getDurationMs() { return 0; }
    public void release() { }
}
