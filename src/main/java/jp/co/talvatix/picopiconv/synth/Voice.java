/*
 * Base voice holding the sample rate and a volume that defaults to 1; subclasses mix a note event
 * into a 16-bit buffer whose first sample lies at offset.
 */
package jp.co.talvatix.picopiconv.synth;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

abstract public class Voice {
    public Voice(int sampleRate) { this.sampleRate = sampleRate; }
    public int getSampleRate() { return sampleRate; }
    public void setVolume(float volume) { this.volume = volume; }
    abstract public void render(Synthesizer.NoteEvent e, int sampleRate, long offset, short[] buf, int bufSize);
    public float getVolume() { return volume; }

    private int sampleRate;
    private float volume = 1f;
}
