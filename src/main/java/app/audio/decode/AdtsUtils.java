package app.audio.decode;

import android.media.MediaFormat;

import java.io.File;

// SKELETON: to be written
public class AdtsUtils {
    public static MediaFormat createFormat(int channels) { return null; }
    public static int getFrameLength(byte[] header) { return 0; }
    public AdtsUtils(File dir, String name, int channels) { }
    public void write(byte[] pcm, int offset, int length, boolean last) { }
    public void close() { }
}
