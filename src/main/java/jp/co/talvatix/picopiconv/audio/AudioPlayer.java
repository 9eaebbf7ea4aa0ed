package jp.co.talvatix.picopiconv.audio;

import app.audio.decode.WaveFile;
import app.common.media.lib.decode.AudioSink;
import jp.co.talvatix.picopiconv.MainActivity;

// SKELETON: to be written
public class AudioPlayer {
    public static final int SAMPLE_RATE = 44100;
    public AudioPlayer(MainActivity activity, WaveFile file, Synthesizer synthesizer, float startSeconds) { }
    public void play() { }
    public void pause() { }
    public boolean isPaused() { return true; }
    public boolean isStopped() { return true; }
    public void rewind() { }
    public void setFastForward(boolean on) { }
    public void setRewind(boolean on) { }
    public void requestSeek(float rate, boolean active, float seconds) { }
    public void savePending() { }
    public void applyPending() { }
    public float getPosition() { return 0; }
    public float getProgress() { return 0; }
    public float getFileSeconds() { return 0; }
    public float getLatency() { return 0; }
    public void setGain(float gain) { }
    public float getGain() { return 0; }
    public void setPitch(float pitch) { }
    public float getPitch() { return 0; }
    public void setVolume(float level) { }
    public float getMixerLevel() { return 0; }
    public AudioSink getMixer() { return null; }
    public WaveFile getSource() { return null; }
    public void release() { }
}
