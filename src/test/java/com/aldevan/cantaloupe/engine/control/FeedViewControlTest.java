/*
 * Exercises the feed controller under Robolectric against the stub ad server, covering three
 * paths. A successful request fills a twelve-item adapter with the ad template at index three,
 * scrolling to the bottom loads one more item, and bad input, an active request limit and a
 * stopped server each reach onFailed. Every callback result is appended to a shared events list in
 * arrival order, so a test can assert the exact sequence. setUp clears the controller and engine
 * singletons through Idle.reset before starting the server, so no state from one test carries into
 * the next.
 */
package com.aldevan.cantaloupe.engine.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevan.cantaloupe.Idle;
import com.aldevan.cantaloupe.R;
import com.aldevan.cantaloupe.engine.FeedListEngine;
import com.aldevan.cantaloupe.ui.widget.JasmineTemplateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;
import stubs.server.AdServerStub;

@RunWith(RobolectricTestRunner.class)
public class FeedViewControlTest {

    /**
     * Written only by the callback below. Tests poll it with Idle.until instead of reading it
     * straight after requestFeed, because success and network failure arrive later.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdServerStub server;

    private final FeedViewControl.FeedLoadCallback callback = new FeedViewControl.FeedLoadCallback() {
        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailed(String msg) {
            // The message follows a single space, so expected entries read "failed " plus the
            // controller's own message.
            events.add("failed " + msg);
        }
    };

    @Before
    public void setUp() {
        // Both static singletons are cleared here; otherwise getInstance could return state left
        // by an earlier test.
        Idle.reset(FeedViewControl.class, "INSTANCE");
        Idle.reset(FeedListEngine.class, "instance");
        server = AdServerStub.start();
        // Feedbacks are matched by substring later, so reports from earlier tests must not remain.
        server.clearFeedbacks();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void feedShowsTheAdAtPositionThreeThenSucceeds() {
        // initSdk answers with the name of the init callback that fired.
        assertEquals("initSuccess", Idle.initSdk(activity.getApplication(), "10086", 1));
        FeedViewControl control = FeedViewControl.getInstance(activity);
        control.requestFeed("task-feed", "1001", callback);
        // Waits for the first callback, with 500 as the bound passed to Idle.until.
        assertTrue(Idle.until(() -> !events.isEmpty(), 500));

        assertEquals(List.of("success"), events);
        assertEquals(12, control.getAdapter().getItemCount());
        assertTrue(((List<?>) control.getItems()).get(3) instanceof JasmineTemplateView);
        assertEquals(1, control.getAdViews().size());
        // Showing the ad sends a feedback whose JSON holds typeId 1. The trailing comma keeps the
        // match from also hitting a value such as 10.
        assertTrue(Idle.until(() -> server.feedbacks().stream().anyMatch(f -> f.contains("\"typeId\":1,"))));
    }

    @Test
    public void bottomOfTheListLoadsMoreAndANewActivityGetsItsOwnFeed() {
        Idle.initSdk(activity.getApplication(), "10086", 1);
        FeedViewControl control = FeedViewControl.getInstance(activity);
        control.requestFeed("task-feed", "1001", callback);
        assertTrue(Idle.until(() -> control.getAdapter() != null && control.getAdapter().getItemCount() == 12));
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // A 10 000 pixel scroll reaches the list's end, which triggers a load-more that grows the
        // adapter from 12 to 13 items.
        list.smoothScrollBy(0, 10_000);
        assertTrue(Idle.until(() -> control.getAdapter().getItemCount() == 13, 16));

        // The second activity must get its own recycleView from getInstance(second), not reuse the
        // first activity's list.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        FeedViewControl.getInstance(second).requestFeed("task-feed", "1001", callback);
        assertTrue(Idle.until(() -> second.findViewById(R.id.recycleView) != null));
    }

    @Test
    public void feedRequestErrors() {
        FeedViewControl control = FeedViewControl.getInstance(activity);
        // Three failures in order: an empty label, an empty posId, then a limitFeedRules time one
        // minute ahead, which the controller reports as an overrun.
        control.requestFeed("", "1001", callback);
        control.requestFeed("task-feed", "", callback);
        PreferenceStore.putValue(activity, "limitFeedRules", System.currentTimeMillis() + 60_000);
        control.requestFeed("task-feed", "1001", callback);
        // No wait precedes this check, so all three failures are reported inside requestFeed
        // itself.
        assertEquals(List.of("failed task-feed label is null", "failed posId is null or illegal！！！",
                "failed task-feed request-ad overrun!!!"), events);
        events.clear();

        Idle.initSdk(activity.getApplication(), "10086", 1);
        // Zeroing the limit lets the request through, and stopping the server makes the network
        // call fail with the controller's request-failure prefix.
        PreferenceStore.putValue(activity, "limitFeedRules", 0L);
        server.stop();
        control.requestFeed("task-feed", "1001", callback);
        assertTrue(Idle.until(() -> !events.isEmpty()));
        assertTrue(events.get(0).startsWith("failed 请求失败"));
    }
}
