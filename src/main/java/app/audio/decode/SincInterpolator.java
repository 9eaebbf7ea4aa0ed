package app.audio.decode;

// SKELETON: to be written
public class SincInterpolator {
    public SincInterpolator(int taps, int resolution) { }
    public float weight(float x) { return 0; }
}
