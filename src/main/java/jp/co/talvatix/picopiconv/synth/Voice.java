package jp.co.talvatix.picopiconv.synth;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

/**
 * Base for voices that render note events into a shared 16-bit buffer.
 */
abstract public class Voice {
    /**
     * duration is used by subclasses as the sample rate for their tables and waves.
     */
    public Voice(int duration) { this.duration = duration; }
    public int getDuration() { return duration; }
    public void setVolume(float volume) { this.volume = volume; }
    abstract public void render(Synthesizer.NoteEvent e, int sampleRate, long offset, short[] buf, int bufSize);
    public float getVolume() { return volume; }

    private int duration;
    private float volume = 1f;
}
