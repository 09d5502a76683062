/*
 * Runs the SDK end to end under Robolectric against AdServerStub, in three steps: init, then a
 * splash shown in an AdFrameLayout, then a feed request. Afterwards it prints the feedback reports
 * the server received. Every callback goes through print, which also appends to seen. After each
 * SDK call, idleUntil polls seen, so the next step starts only once the previous one has answered
 * or ten seconds of real time have passed.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevan.cantaloupe.R;
import com.aldevan.cantaloupe.engine.JasmineEngine;
import com.aldevan.cantaloupe.engine.SplashEngine;
import com.aldevan.cantaloupe.engine.control.FeedViewControl;
import com.aldevan.cantaloupe.ui.widget.AdFrameLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.server.AdServerStub;

/**
 * A short host app: Robolectric is the device, AdServerStub the ad server. It calls the SDK the way an
 * app does and prints every callback it receives. Run: mvn -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /**
     * Log of every printed line. The idleUntil conditions search it for callback prefixes, so a
     * wait ends as soon as the matching print has happened.
     */
    private final StringBuilder seen = new StringBuilder();

    /**
     * Runs this test class through JUnitCore so it also works as a plain program. Each failure's
     * stack trace is printed, and the exit code is 0 only if the whole run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostApp.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private void print(String line) {
        System.out.println(line);
        seen.append(line).append('\n');
    }

    /** Runs the main looper (and its clock, by step ms) until done or timeout ms of real time passed. */
    private static void idleUntil(BooleanSupplier done, long stepMillis, long timeoutMillis) throws InterruptedException {
        // The timeout counts wall-clock time, not looper time, so advancing the looper clock by
        // stepMillis never shortens it.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // A step of 0 only runs tasks that are already due. A positive step also moves the
            // looper clock forward, which fires delayed posts such as countdown ticks.
            ShadowLooper.idleMainLooper(stepMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The short real sleep gives work on other threads, such as HTTP calls to the server,
            // time to post its results back to the main looper.
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        Application app = RuntimeEnvironment.getApplication();

        JasmineEngine.getInstance(app).init("10086", 1, new JasmineEngine.InitCallBack() {
            @Override
            public void initSuccess() {
                print("init: initSuccess");
            }

            @Override
            public void initFailed(String error) {
                print("init: initFailed " + error);
            }
        });
        // Waits for either init outcome, initSuccess or initFailed, without advancing the clock.
        idleUntil(() -> seen.indexOf("init:") >= 0, 0, 10_000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdFrameLayout frame = new AdFrameLayout(activity);
        frame.addView(new FrameLayout(activity));
        // The skip label is added with FrameLayout.LayoutParams that set no gravity.
        frame.addView(new TextView(activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(frame);
        new SplashEngine(activity, false, new SplashEngine.SplashAdCallBack() {
            public void onSplashLoad() { print("splash: onSplashLoad"); }
            public void onSplashPresent() { print("splash: onSplashPresent"); }
            public void onSplashClick() { print("splash: onSplashClick"); }
            public void onSplashDismissed() { print("splash: onSplashDismissed"); }
            public void onSplashShow() { print("splash: onSplashShow"); }
            public void onSplashError(String error, boolean isMutex) { print("splash: onSplashError " + error); }
        }).launchSplash(frame, 3000);
        // This wait runs with a frozen clock, so it sees the image shown or an error before any
        // countdown tick can fire.
        idleUntil(() -> seen.indexOf("splash: onSplashShow") >= 0 || seen.indexOf("onSplashError") >= 0, 0, 10_000);
        // Each step here advances 500 ms, so a multi-second countdown passes quickly. For example,
        // 5000 ms takes 10 steps, about 200 ms of real sleep.
        idleUntil(() -> seen.indexOf("onSplashDismissed") >= 0 || seen.indexOf("onSplashError") >= 0, 500, 10_000);

        Activity feedActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedViewControl.getInstance(feedActivity).requestFeed("task-feed", "1001", new FeedViewControl.FeedLoadCallback() {
            @Override
            public void onSuccess() {
                // Reads the list from the activity given to requestFeed and prints its row count
                // and whether the row at position 3 has view type 1.
                RecyclerView list = feedActivity.findViewById(R.id.recycleView);
                RecyclerView.Adapter<?> adapter = list.getAdapter();
                print("feed: onSuccess, rows " + adapter.getItemCount()
                        + ", ad at position 3: " + (adapter.getItemViewType(3) == 1));
            }

            @Override
            public void onFailed(String msg) {
                print("feed: onFailed " + msg);
            }
        });
        idleUntil(() -> seen.indexOf("feed: on") >= 0, 500, 10_000);
        // Idles for a fixed 500 ms of real time with no exit condition, so reports still in flight
        // after the feed answer reach the server before its list is read.
        idleUntil(() -> false, 0, 500);

        // The feedback list is read before server.stop() in the next lines.
        print("ad server received " + server.feedbacks().size() + " reports:");
        server.feedbacks().forEach(f -> print("  " + f));
        server.stop();
    }
}
