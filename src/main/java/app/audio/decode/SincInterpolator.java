package app.audio.decode;

/**
 * Weights of a Hann-windowed sinc interpolation kernel, looked up in a table.
 */
public class SincInterpolator {

    private final float halfWidth;
    private final int resolution;
    // Weights from distance 0 to halfWidth, resolution entries per unit.
    private final float[] table;

    /**
     * @param taps Width of the kernel in samples; weights are zero at half of it and beyond
     * @param resolution Table entries per unit of distance
     */
    public SincInterpolator(int taps, int resolution) {
        this.halfWidth = taps / 2f;
        this.resolution = resolution;
        table = new float[(int) (halfWidth * resolution) + 1];
        for (int i = 0; i < table.length; i++) {
            float x = (float) i / resolution;
            float window = 0.5f + 0.5f * (float) Math.cos(Math.PI * x / halfWidth);
            table[i] = window * PcmUtils.sinc((float) (Math.PI * x));
        }
    }

    /** Weight of a sample at distance x from the interpolated position. */
    public float weight(float x) {
        float distance = Math.abs(x);
        if (distance >= halfWidth) {
            return 0f;
        }
        return table[Math.round(distance * resolution)];
    }
}
