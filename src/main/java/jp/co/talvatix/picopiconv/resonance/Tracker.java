/*
 * Declares Tracker, whose getCount Synthesizer.runTracker calls.
 */
package jp.co.talvatix.picopiconv.resonance;

public class Tracker {

    public int getCount() {

        throw new NullPointerException();
    }
}
