package app.audio.engine.core.wave;

// SKELETON: to be written
public class SineTable {
    public float sin(float radians) { return (float) Math.sin(radians); }
}
