/*
 * Drives SplashEngine.launchSplash against an AdServerStub, using an AdFrameLayout whose first
 * child receives the creative image and whose second child, a TextView, acts as the skip control.
 * The callback appends each event to events, and launch waits until "show" appears or a new error
 * arrives. tap sends a down and up pair to the frame. reported searches the server's feedback
 * posts for a typeId. The tests cover show, click and timed dismissal, a double skip, and argument
 * and availability errors.
 */
package com.aldevan.cantaloupe.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.cantaloupe.Idle;
import com.aldevan.cantaloupe.ui.widget.AdFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.DeviceUtils;
import app.util.PreferenceStore;
import stubs.server.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class SplashEngineTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdFrameLayout frame;
    private AdServerStub server;

    private final SplashEngine.SplashAdCallBack callBack = new SplashEngine.SplashAdCallBack() {
        public void onSplashLoad() { events.add("load"); }
        public void onSplashPresent() { events.add("present"); }
        public void onSplashClick() { events.add("click"); }
        public void onSplashDismissed() { events.add("dismissed"); }
        public void onSplashShow() { events.add("show"); }
        public void onSplashError(String error, boolean isMutex) { events.add("error " + error); }
    };

    @Before
    public void setUp() {
        server = AdServerStub.start();
        // Clears earlier posts so reported sees only this test's feedback.
        server.clearFeedbacks();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new AdFrameLayout(activity);
        frame.addView(new FrameLayout(activity));
        // Child order matters: index 0 receives the creative and index 1 is the view made visible
        // and clicked to skip.
        frame.addView(new TextView(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(frame);
    }

    private void launch(boolean isInitialized, int fetchDelay) {
        int before = events.size();
        new SplashEngine(activity, isInitialized, callBack).launchSplash(frame, fetchDelay);
        // The size check stops an error logged before this launch from ending the wait early.
        Idle.until(() -> events.contains("show") || events.size() > before && events.get(events.size() - 1).startsWith("error"));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down at the same point, so the frame sees one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    private boolean reported(int typeId) {
        // The trailing comma keeps typeId 1 from also matching 10 or 12.
        return server.feedbacks().stream().anyMatch(f -> f.contains("\"typeId\":" + typeId + ","));
    }

    @Test
    public void splashShowsIsClickedAndEndsWhenTimeIsOver() {
        assertEquals("initSuccess", Idle.initSdk(activity.getApplication(), "10086", 1));
        launch(false, 3000);
        assertEquals(List.of("present", "show"), events);
        assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
        ImageView creative = (ImageView) ((FrameLayout) frame.getChildAt(0)).getChildAt(0);
        assertNotNull(creative.getDrawable());

        Idle.reset(DeviceUtils.class, "lastClickMillis"); // an earlier test's tap must not debounce this one
        tap(frame);
        Idle.until(() -> events.contains("click"));
        // Advancing the looper clock by 500 ms per round lets the splash countdown run out and
        // dismiss.
        Idle.until(() -> events.contains("dismissed"), 500);
        assertEquals(List.of("present", "show", "click", "dismissed"), events);
        // A full show, click and timeout run must report typeIds 1, 2 and 4 to the server.
        assertTrue(Idle.until(() -> reported(1) && reported(2) && reported(4)));
    }

    @Test
    public void skipDismissesOnce() {
        Idle.initSdk(activity.getApplication(), "10086", 1);
        launch(false, 0);
        frame.getChildAt(1).performClick();
        // The second click must not produce a second dismissal.
        frame.getChildAt(1).performClick();
        // Runs six seconds of looper time so any pending timeout would have fired, proving the
        // skip dismissed only once.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Idle.until(() -> reported(3));
        assertEquals(List.of("present", "show", "dismissed"), events);
    }

    @Test
    public void splashErrors() {
        new SplashEngine(activity, false, callBack).launchSplash(null, 3000);
        // These launches are rejected at once, without waiting, for 2000 and 6000; 0 and 3000 are
        // accepted by the other tests.
        new SplashEngine(activity, false, callBack).launchSplash(frame, 2000);
        new SplashEngine(activity, false, callBack).launchSplash(frame, 6000);
        assertEquals("error frameContainer is null", events.get(0));
        assertTrue(events.get(1).startsWith("error fetchDelay"));
        assertTrue(events.get(2).startsWith("error fetchDelay"));
        events.clear();

        // Not initialised: the launch config is fetched, but no appId is stored.
        launch(false, 3000);
        assertEquals(List.of("error sdk initialization failed ，Please call after successful initialization！！！"), events);
        events.clear();

        Idle.initSdk(activity.getApplication(), "10086", 1);
        // Once init has succeeded, each of these four launches must end in the same no-ads error:
        // one with the initialised flag, one with sdkUser lacking "yk", one with a bad appId, and
        // one with the server stopped.
        launch(true, 3000);
        PreferenceStore.putValue(activity, "sdkUser", new String[]{"csj", "gdt"});
        launch(false, 3000);
        PreferenceStore.putValue(activity, "appId", "abc"); // the server refuses it once, with no retry
        launch(false, 3000);
        server.stop();
        launch(false, 3000);
        assertEquals(List.of("error sdk no ads available!!!", "error sdk no ads available!!!",
                "error sdk no ads available!!!", "error sdk no ads available!!!"), events);
    }
}
