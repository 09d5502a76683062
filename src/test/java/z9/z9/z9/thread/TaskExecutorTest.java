/*
 * Checks which thread each TaskExecutor entry point runs its task on, and in what order, under
 * Robolectric. Every task is a note runnable that appends "what@thread" to a shared log, where
 * thread is "main" on the main looper and otherwise the thread's name. Main-looper work only runs
 * when the test idles it, through ShadowLooper or Idle.until. This lets the tests decide exactly
 * when posted and delayed tasks fire.
 */
package z9.z9.z9.thread;

import static org.junit.Assert.*;

import android.os.Looper;

import com.aldevan.cantaloupe.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** TaskExecutor and BackgroundThread. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    /**
     * Thread-safe list, since worker, background and main threads append while the test thread
     * reads.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Counted down by a worker once its runOnMainThread call has returned.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    private Runnable note(String what) {
        return () -> log.add(what + "@" + (Looper.myLooper() == Looper.getMainLooper() ? "main" : Thread.currentThread().getName()));
    }

    @Test
    public void runsTasksOnTheNamedThreads() throws Exception {
        TaskExecutor.executeBackground(note("pool"));
        TaskExecutor.executeCached(note("cached"));
        TaskExecutor.postBackground(note("bg"));
        // from a worker, runOnMainThread with wait returns once the main looper has run the task
        TaskExecutor.executeCached(() -> {
            TaskExecutor.runOnMainThread(note("main"), true);
            note("returned").run();
        });
        // Five entries: pool, cached, bg, main and returned.
        assertTrue(Idle.until(() -> log.size() == 5));
        assertTrue(log.toString(), log.stream().anyMatch(s -> s.matches("pool@AdSdkThread #\\d+")));
        // pool- is the name prefix given by the default thread factory of
        // java.util.concurrent.Executors, which executeCached's threads carry.
        assertTrue(log.stream().anyMatch(s -> s.startsWith("cached@pool-")));
        assertTrue(log.contains("bg@bg.tasks"));
        // main is logged before returned, so the worker stayed blocked until the main looper ran
        // its task.
        assertTrue(log.indexOf("main@main") < log.indexOf(log.stream().filter(s -> s.startsWith("returned")).findFirst().get()));
    }

    @Test
    public void mainThreadPostsAndWaits() throws Exception {
        TaskExecutor.runOnMain(note("inline"));
        // Already logged with no idling: called on the main thread, runOnMain runs the task
        // inline.
        assertEquals(List.of("inline@main"), log);

        // from a worker without wait the call returns before the task runs
        TaskExecutor.executeCached(() -> { TaskExecutor.runOnMainThread(note("later"), false); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The worker has returned but the main looper has not been idled, so "later" is still
        // queued.
        assertEquals(1, log.size());
        ShadowLooper.idleMainLooper();
        assertEquals("later@main", log.get(1));

        TaskExecutor.postMainDelayed(note("delayed"), 1000);
        // At 999 ms the 1000 ms delay has not elapsed; the next 1 ms reaches it.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(2, log.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("delayed@main", log.get(2));

        // a failing task still releases the waiting caller
        TaskExecutor.executeCached(() -> {
            TaskExecutor.runOnMainThread(() -> { throw new IllegalStateException("boom"); }, true);
            note("released").run();
        });
        // The task's exception comes out of the main looper when Idle.until idles it, ending a
        // wait for a condition that never holds.
        assertThrows("boom", IllegalStateException.class, () -> Idle.until(() -> false));
        // The fourth entry is "released": the worker got past its waiting call although the task
        // threw.
        assertTrue(Idle.until(() -> log.size() == 4));
    }

    @Test
    public void backgroundThreadOrderAndRemoval() throws Exception {
        TaskExecutor.init();
        // The handler is created once and handed out again on each call.
        assertSame(BackgroundThread.getHandler(), BackgroundThread.getHandler());
        assertSame(Looper.getMainLooper(), TaskExecutor.getMainHandler().getLooper());

        Runnable removed = note("removed");
        for (int i = 1; i <= 3; i++) {
            TaskExecutor.postBackground(note(String.valueOf(i)));
        }
        TaskExecutor.postBackgroundDelayed(removed, 10);
        // Removed before its 10 ms delay passes, so it never runs and is absent from the expected
        // log.
        TaskExecutor.removeBackground(removed);
        TaskExecutor.postBackgroundDelayed(note("delayed"), 50);
        // delays follow Robolectric's clock, which moves when the main looper is idled
        assertTrue(Idle.until(() -> log.size() == 4, 10));
        // Immediate posts run in posting order, then the 50 ms one.
        assertEquals(List.of("1@bg.tasks", "2@bg.tasks", "3@bg.tasks", "delayed@bg.tasks"), log);
    }
}
