/*
 * Contract for a background analyzer: start it, poll until finished, then feed notes into a
 * Synthesizer.
 */
package jp.co.talvatix.picopiconv.resonance;

import jp.co.talvatix.picopiconv.audio.Synthesizer;

public interface Analyzer {

    public void start();

    public float getProgress();

    public float getBasePitch();

    public void renderInto(Synthesizer synth);

    public boolean isFinished();
}
