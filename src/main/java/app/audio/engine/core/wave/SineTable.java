package app.audio.engine.core.wave;

/**
 * One period of a sine held in a table, read by linear interpolation between entries.
 */
public class SineTable {
    public SineTable() {
        // One entry more than the period, so interpolation at the last entry needs no wrap.
        table = new float[SIZE + 1];
        for (int i = 0; i <= SIZE; i++) {
            table[i] = (float) Math.sin(2.0 * Math.PI * i / SIZE);
        }
    }

    /**
     * Sine of any phase, negative too: the floor of the table position is wrapped into one
     * period by the mask, e.g. -0.25 entries reads between entries SIZE - 1 and SIZE.
     */
    public float sin(float radians) {
        float position = radians * ENTRIES_PER_RADIAN;
        int index = (int) Math.floor(position);
        float fraction = position - index;
        index &= SIZE - 1;
        return table[index] + (table[index + 1] - table[index]) * fraction;
    }

    private final float[] table;

    // A power of two, so the mask wraps an index into the table.
    private static final int SIZE = 4096;
    private static final float ENTRIES_PER_RADIAN = (float) (SIZE / (2.0 * Math.PI));
}
