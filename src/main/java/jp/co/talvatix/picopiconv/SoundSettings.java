package jp.co.talvatix.picopiconv;

import android.content.Context;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

// SKELETON: to be written
public class SoundSettings {
    public SoundSettings(Context context) { }
    public void addSound(Context context, String uri, String detail) { }
    public boolean hasSounds(Context context) { return false; }
    public String[][] getSoundList(Context context) { return new String[0][]; }
    public void clearSoundList() { }
    public Synthesizer.Waveform getInstrument() { return Synthesizer.Waveform.SINE; }
    public void setInstrument(Synthesizer.Waveform wave) { }
}
