/*
 * Robolectric tests of the main screen, which is laid out for 500 dp but shown on a shorter
 * surface. Two shadows record side effects: ClickCounter counts click sounds played through the
 * window, and MatrixRecorder keeps the last matrix passed to glUniformMatrix4fv. Each test turns
 * on its shadow through @Config. The first test taps to switch panels, drags the scene up to its
 * scroll limit, taps a control moved by that scroll and resizes the surface. The second checks
 * that a ColorQuad's matrix maps dp over the real surface, shifted by the scroll offset.
 */
package app.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import graphics.sprite.Node;
import graphics.sprite.Scene;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.talvatix.picopiconv.MainActivity;
import jp.co.talvatix.picopiconv.TestSupport;
import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** Counts the clicks a view plays through its window (the host's own shadow plays nothing). */
    @Implements(className = "android.view.ViewRootImpl", isInAndroidSdk = false)
    public static class ClickCounter extends ShadowViewRootImpl {
        /**
         * Static, so it counts across every view; the test that reads it resets it to zero first.
         */
        static int clicks;

        @Override
        @Implementation
        public void playSoundEffect(int effect) {
            if (effect == SoundEffectConstants.CLICK) {
                clicks++;
            }
        }
    }

    /** Keeps the last matrix a shader was given. */
    @Implements(GLES20.class)
    public static class MatrixRecorder extends ShadowGLES20 {
        static float[] matrix;

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Cloned so that later writes by the caller into the same array don't change what the
            // test reads.
            matrix = value.clone();
        }
    }

    /**
     * getDeclaredField only sees fields declared on the owner's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The main screen on a surface of 320 x 400 dp, shorter than the 500 dp it is laid out for. */
    private static MainView shortScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainView view = TestSupport.mainView(activity);
        // Multiplies dp by density and rounds to whole pixels, so the surface is 320 x 400 dp at
        // any density.
        TestSupport.surface(view, Math.round(320 * view.getDensity()), Math.round(400 * view.getDensity()));
        return view;
    }

    private static int sprites(Scene scene) throws Exception {
        // Counts the scene group's children, so the test can check that a relayout doesn't add
        // duplicate sprites.
        return ((List<?>) field(scene.getGroup(), "children")).size();
    }

    @Test
    @Config(shadows = ClickCounter.class)
    public void tapsSwitchPanelsDragScrollsAndResizeLaysOutOnce() throws Exception {
        ClickCounter.clicks = 0;
        MainView view = shortScreen();
        Scene scene = (Scene) field(view, "scene");
        int count = sprites(scene);

        // Each tap switches the panel: the analyzer replaces the wave button and then gives way to
        // it again, and each switch plays exactly one click.
        TestSupport.tap(view, 100, 150);
        assertNotNull(field(view, "analyzerView"));
        assertNull(field(view, "waveButton"));
        assertEquals(1, ClickCounter.clicks);
        TestSupport.tap(view, 44, 150);
        assertNull(field(view, "analyzerView"));
        assertNotNull(field(view, "waveButton"));
        assertEquals(2, ClickCounter.clicks);

        // Drag up from an empty spot, past the 100 dp the layout overhangs the surface.
        TestSupport.touch(view, MotionEvent.ACTION_DOWN, 250, 100);
        TestSupport.frame(view);
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, 250, 40);
        TestSupport.frame(view);
        assertEquals(-60f, scene.getOffsetY(), 0.01f);
        TestSupport.touch(view, MotionEvent.ACTION_MOVE, 250, -40);
        TestSupport.frame(view);
        // The whole drag is 140 dp, but the offset stops at -100: the 500 dp layout minus the 400
        // dp surface.
        assertEquals(-100f, scene.getOffsetY(), 0.01f);
        TestSupport.touch(view, MotionEvent.ACTION_UP, 250, -40);
        TestSupport.frame(view);
        // The back button (y 404 in the layout) now sits 100 dp higher on the screen.
        TestSupport.tap(view, 70, 328);
        assertEquals(3, ClickCounter.clicks);

        // Resizing must lay out in place: the sprite count stays the same, and the settings button
        // is placed for the new width.
        view.onSurfaceChanged(null, Math.round(400 * view.getDensity()), Math.round(400 * view.getDensity()));
        TestSupport.frame(view);
        assertEquals(count, sprites(scene));
        assertEquals(336f, ((Node) field(view, "settingsButton")).getX(), 0.01f);
    }

    @Test
    @Config(shadows = MatrixRecorder.class)
    public void quadsProjectDpOverTheRealSurfaceShiftedByTheOffset() {
        MainView view = shortScreen();
        ColorQuad quad = new ColorQuad(view);
        quad.setOffset(0, -100);
        // The layout's bottom strip (y 450..500 of 500 dp) scrolled fully up ends at the surface's
        // bottom edge (400 dp), not above it.
        quad.drawRect(160, 450, 80, 50);
        float[] topLeft = new float[4];
        float[] bottomRight = new float[4];
        // The matrix maps the unit square onto the rect. For x, 160..240 of 320 dp becomes clip -1
        // + 2 * 160 / 320 = 0 through 0.5. For y, 450..500 shifted by -100 becomes 350..400 of 400
        // dp, so clip 1 - 2 * 350 / 400 = -0.75 down to -1.
        Matrix.multiplyMV(topLeft, 0, MatrixRecorder.matrix, 0, new float[] {0, 0, 0, 1}, 0);
        Matrix.multiplyMV(bottomRight, 0, MatrixRecorder.matrix, 0, new float[] {1, 1, 0, 1}, 0);
        assertEquals(0f, topLeft[0], 1e-4f);
        assertEquals(-0.75f, topLeft[1], 1e-4f);
        assertEquals(0.5f, bottomRight[0], 1e-4f);
        assertEquals(-1f, bottomRight[1], 1e-4f);
    }
}
