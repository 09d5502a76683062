/*
 * Checks ScreenUtils against Robolectric display qualifiers, first on a portrait phone screen and
 * then on an extra-large landscape screen.
 */
package ad.splash;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ScreenUtils on an activity's display. */
@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-port-xhdpi")
    public void readsTheScreenOfAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // xhdpi is density 2, so 400 by 700 dp gives 800 by 1400 px, and the 24 dp status bar
        // gives 48 px.
        assertEquals(800, ScreenUtils.getScreenWidth(activity));
        assertEquals(1400, ScreenUtils.getScreenHeight(activity));
        assertEquals(2.0f, ScreenUtils.getDensity(activity), 0f);
        assertEquals("24dp", 48, ScreenUtils.getStatusBarHeight(activity));
        assertTrue(ScreenUtils.isPortrait(activity));
        assertFalse(ScreenUtils.isLandscape(activity) || ScreenUtils.isLargeScreen(activity));
        // setLandscape only requests an orientation, so the test reads it back through
        // getRequestedOrientation.
        ScreenUtils.setLandscape(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("xlarge-land");
        // The second set of checks runs on a fresh activity built under the new qualifiers.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ScreenUtils.isLandscape(activity));
        assertFalse(ScreenUtils.isPortrait(activity));
        assertTrue("xlarge counts as large", ScreenUtils.isLargeScreen(activity));
    }
}
