package jp.co.talvatix.picopiconv.audio;

import android.content.Context;

import java.io.File;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.resonance.ResonatorBank;

// SKELETON: to be written
public class AudioRecorder {
    public boolean prepare() { return false; }
    public void start(MainActivity activity) { }
    public boolean isRecording() { return false; }
    public void stop() { }
    public void release() { }
    public int getDurationSeconds() { return 0; }
    public float getLevel() { return -60; }
    public ResonatorBank getDetector() { return null; }
    public void saveTo(Context context, File dir, String name) { }
}
