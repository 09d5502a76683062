/*
 * Checks how AdFrameLayout handles touches and how AutoSplitTextView breaks lines. Touch tests
 * send down/up pairs to the frame or through its parent, then read what the TouchListener was told
 * and what touchInfo recorded. The static lastClickMillis in DeviceUtils is the click debounce, so
 * tap can zero it to make each tap count as new. Split tests give the view a width by layout, then
 * measure with an exact spec; only then is the text rewritten with newlines.
 */
package com.aldevan.cantaloupe.ui.widget;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldevan.cantaloupe.Idle;
import com.aldevan.cantaloupe.common.PolymericAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ad.define.ApiAdUrlDefine;
import app.util.DeviceUtils;

/** AdFrameLayout touch recording and AutoSplitTextView splitting. */
@RunWith(RobolectricTestRunner.class)
public class TouchAndSplitTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    /**
     * showFrame makes this frame the content at 200 by 100, which is why touchInfo reports a view
     * size of 200 and 100.
     */
    private final AdFrameLayout frame = new AdFrameLayout(activity);
    private int childClicks;

    private void showFrame() {
        View child = new View(activity);
        child.setOnClickListener(v -> childClicks++);
        frame.addView(child);
        frame.setEventListener(new AdFrameLayout.TouchListener() {
            @Override
            public boolean onTouchDispatched(ApiAdUrlDefine condition, MotionEvent motion) {
                calls.add("dispatched");
                return true;
            }

            @Override
            public void onTouchRecorded(ApiAdUrlDefine condition) {
                calls.add("recorded");
            }
        });
        activity.setContentView(frame, new ViewGroup.LayoutParams(200, 100));
        ShadowLooper.idleMainLooper();
    }

    /** Taps from (x1, y1) to (x2, y2); answers what the down returned. forget drops the last accepted click (1 s debounce). */
    private boolean tap(boolean forget, float x1, float y1, float x2, float y2) throws Exception {
        if (forget) {
            // The field is static, so null is passed as the target object.
            Field f = DeviceUtils.class.getDeclaredField("lastClickMillis");
            f.setAccessible(true);
            f.setLong(null, 0);
        }
        // The down is at time 0 and the up at 50. Only the down's return value is answered,
        // because it decides whether the frame keeps the gesture.
        boolean handled = frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x2, y2, 0));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    private static String split(AutoSplitTextView text, int width) {
        // layout supplies the width the view splits against, and forceLayout makes measure run
        // again instead of reusing a cached result.
        text.layout(0, 0, width, 50);
        text.forceLayout();
        text.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(50, EXACTLY));
        return text.getText().toString();
    }

    @Test
    public void recordsATapOnTheAdAndSplitsText() throws Exception {
        showFrame();
        // Without intercepting, the child gets the click and the listener only hears dispatched.
        // touchInfo holds down (10, 20), up (30, 40), the 200 by 100 size, the up's raw
        // coordinates as longs, and clickId "0".
        assertTrue(tap(true, 10, 20, 30, 40));
        assertEquals(1, childClicks);
        assertEquals(List.of("dispatched"), calls);
        ApiAdUrlDefine t = frame.touchInfo;
        assertEquals(List.of(10, 20, 30, 40, 200, 100, 30L, 40L, "0"),
                List.of(t.downX, t.downY, t.upX, t.upY, t.viewWidth, t.viewHeight, t.rawX, t.rawY, t.clickId));
        assertTrue(t.eventEndTime >= t.eventStartTime && t.eventStartTime > 0);

        // the comment's example: width 300 with padding 20 and 20 leaves 260
        AutoSplitTextView text = new AutoSplitTextView(activity);
        text.setPadding(20, 0, 20, 0);
        text.setText("x".repeat(261));
        // 260 x's fill the line, so the 261st moves to a new line.
        assertEquals("x".repeat(260) + "\nx", split(text, 300));
    }

    @Test
    public void interceptAndConsumeRules() throws Exception {
        showFrame();
        // through the parent, as a tap arrives: intercepting for feed keeps the down, so the up is recorded
        frame.configure(true, PolymericAdType.FEED.getAdTypeId());
        // Also zeroes the debounce time, like tap(true, ...).
        Idle.reset(DeviceUtils.class, "lastClickMillis");
        View parent = (View) frame.getParent();
        // Sent through the parent: intercepting for feed keeps the down, so the up reaches the
        // frame's onTouchEvent, which records it; dispatched is never called.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 7, 8, 0));
        assertEquals(List.of("recorded"), calls);

        for (PolymericAdType type : PolymericAdType.values()) {
            calls.clear();
            frame.configure(true, type.getAdTypeId());
            // The down is kept only for these four types. Every type still records exactly once
            // when tapped directly.
            boolean consumes = type == PolymericAdType.SPLASH || type == PolymericAdType.REWARD_VIDEO
                    || type == PolymericAdType.INTERSTITIAL || type == PolymericAdType.FEED;
            assertEquals(type.name(), consumes, tap(true, 5, 6, 7, 8));
            assertEquals("intercepting: only onTouchEvent reports", List.of("recorded"), calls);
        }
        assertEquals("children never get an intercepted gesture", 0, childClicks);

        // a second tap within 1 s is not reported
        calls.clear();
        // Without intercepting on splash, the second tap lands within the debounce window. It
        // still clicks the child (2 clicks) but is not dispatched to the listener.
        frame.configure(false, PolymericAdType.SPLASH.getAdTypeId());
        tap(true, 1, 1, 2, 2);
        tap(false, 1, 1, 3, 3);
        assertEquals(List.of("dispatched"), calls);
        assertEquals(2, childClicks);

        // consuming: nothing is handled or recorded
        frame.setConsume(true);
        assertFalse(tap(true, 50, 60, 70, 80));
        assertEquals(List.of("dispatched"), calls);
        assertEquals(3, frame.touchInfo.upX);
        assertEquals(2, childClicks);
    }

    @Test
    public void splittingRules() {
        AutoSplitTextView text = new AutoSplitTextView(activity);
        text.setPadding(10, 0, 10, 0);
        text.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        // Width 30 less padding 10 and 10 leaves 10. "short" fits and stays, the 25 letters break
        // into 10, 10 and 5, the CR is removed, and the final newline is kept.
        text.setText("short\r\nabcdefghijklmnopqrstuvwxy\n");
        assertEquals("only long paragraphs split; CR dropped; final newline kept",
                "short\nabcdefghij\nklmnopqrst\nuvwxy\n", split(text, 30));

        AutoSplitTextView fresh = new AutoSplitTextView(activity);
        fresh.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        fresh.setText("abcdefghijkl");
        // The first exact pass has no laid-out width yet, so nothing splits. After layout to width
        // 5, the AT_MOST pass is not exact, so it still does not split.
        for (int mode : new int[]{EXACTLY, AT_MOST}) {
            fresh.measure(makeMeasureSpec(5, mode), makeMeasureSpec(50, EXACTLY));
            assertEquals("no width from a layout yet, then not exact", "abcdefghijkl", fresh.getText().toString());
            fresh.layout(0, 0, 5, 50);
        }
        text.setText("ab");
        // Width 20 less padding 10 and 10 leaves no room, so each character goes on a line of its
        // own.
        assertEquals("narrower than one character: one a line", "a\nb", split(text, 20));
        fresh.setAutoSplitEnabled(false);
        assertEquals("disabled", "abcdefghijkl", split(fresh, 5));
    }
}
