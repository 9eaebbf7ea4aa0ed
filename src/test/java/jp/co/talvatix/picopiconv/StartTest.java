/*
 * Launches MainActivity, gives MainView a surface of exactly 360 x 640 dp and checks where it has
 * placed its sprites. It reads their private fields by reflection and compares x and y in dp. It
 * also checks that at this height neither the overlay nor the analyzer view exists, and that the
 * ad view is shown.
 */
package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import graphics.sprite.Node;

import java.lang.reflect.Field;

import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found and throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void launchLaysOutTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainView view = TestSupport.mainView(activity);
        float d = view.getDensity();
        // Pixels are dp times the density, rounded: at density 2 this is 720 x 1280 px, which
        // getWidthDP and getHeightDP divide back to 360 and 640.
        TestSupport.surface(view, Math.round(360 * d), Math.round(640 * d));
        TestSupport.frame(view);

        assertEquals(360f, view.getWidthDP(), 0.01f);
        assertEquals(640f, view.getHeightDP(), 0.01f);
        // {sprite, left, top} in dp as MainView places them on a 360 x 640 dp screen: the top row,
        // the tabs, the control panel, the export row (above contentBottom 528), the transport row
        // (height - 96) and the seek bar under it.
        Object[][] places = {
            {"openButton", 16, 16}, {"micButton", 76, 16}, {"historyButton", 136, 16},
            {"convertButton", 216, 16}, {"settingsButton", 296, 16}, {"titleLabel", 16, 86},
            {"controlTab", 16, 128}, {"pianoRollTabButton", 72, 128}, {"logoImage", 322, 139},
            {"waveButton", 16, 184}, {"reverbSlider", 180, 244}, {"volumeSlider", 180, 280},
            {"exportButton", 176, 464}, {"exportWavButton", 236, 464}, {"shareButton", 296, 464},
            {"backButton", 66, 544}, {"rewindButton", 126, 544}, {"playButton", 186, 544},
            {"fastForwardButton", 246, 544}, {"seekBar", 16, 604},
        };
        for (Object[] place : places) {
            Node node = (Node) field(view, (String) place[0]);
            // The expected Integer is unboxed and widened to float for the delta overload; the
            // message names the sprite and the axis.
            assertEquals(place[0] + " x", (Integer) place[1], node.getX(), 0.01f);
            assertEquals(place[0] + " y", (Integer) place[2], node.getY(), 0.01f);
        }
        for (String label : new String[] {"reverbLabel", "volumeLabel", "basePitchLabel", "basePitchValueLabel"}) {
            assertEquals(label, 16f, ((Node) field(view, label)).getX(), 0.01f);
        }
        assertEquals(76f, ((Node) field(view, "waveLabel")).getX(), 0.01f);
        // The screen is taller than 500 dp: nothing to scroll.
        assertNull(field(view, "overlay"));
        // The analyzer view is also still unset after the first frames.
        assertNull(field(view, "analyzerView"));
        assertNotNull(activity.findViewById(R.id.ad_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
    }
}
