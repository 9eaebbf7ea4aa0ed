package app.common.media.lib.decode;

// SKELETON: to be written
public class AudioSink {
    public void reset() { }
    public void process(short[] buffer, int count) { }
}
