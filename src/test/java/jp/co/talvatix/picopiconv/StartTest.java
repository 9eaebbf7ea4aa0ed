package jp.co.talvatix.picopiconv;

import static org.junit.Assert.assertTrue;

import jp.co.talvatix.picopiconv.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndDrawsFrames() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainView view = TestSupport.mainView(activity);
        TestSupport.surface(view, 720, 1280);
        TestSupport.frame(view);
        assertTrue(view.getWidthDP() > 0);
    }
}
