/*
 * Checks that SineTable.sin stays within 1e-4 of Math.sin for phases from -40 to 40 radians in
 * steps of 0.37, negative phases included.
 */
package app.audio.engine.core.wave;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SineTableTest {
    @Test
    public void readsAnyPhaseNegativeToo() {
        SineTable table = new SineTable();
        for (float radians = -40f; radians < 40f; radians += 0.37f) {
            assertEquals(Math.sin(radians), table.sin(radians), 1e-4);
        }
    }
}
