/*
 * Gathers the app's ways of running work: a bounded thread pool, an unbounded cached pool, the
 * single BackgroundThread, and a main-thread handler. runOnMainThread sends a Runnable, paired
 * with an optional latch, to MainHandler and can block until it has run. The singleton instance
 * runs HTTP RequestTasks on the bounded pool and schedules retries through a separate daemon timer
 * thread, which hands each retry back to that pool.
 */
package z9.z9.z9.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import app.http.RequestTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////  Background Executor  //////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    //自定义线程池
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors: 5 core threads and at most 9 threads.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;
    /**
     * The message code MainHandler acts on; messages with any other code are ignored.
     */
    private static final int MSG_RUN = 1;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 in creation order, for example "AdSdkThread #1".
            return new Thread(runnable, "AdSdkThread #" + mCount.getAndIncrement());
        }

        private final AtomicInteger mCount = new AtomicInteger(1);
    };

    /**
     * ThreadPoolExecutor starts threads beyond the core count only once these 128 slots are full.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
    public static final Executor backgroundExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            1,
            TimeUnit.SECONDS,
            workQueue,
            threadFactory,
            new RejectedExecutionHandler() {
                // A task rejected when the queue is full and all threads are busy is dropped with
                // no error or callback.
                @Override
                public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {

                }
            });
    /**
     * Unbounded: a new thread is created whenever no idle one exists, so executeCached never
     * rejects work.
     */
    public static final Executor cachedExecutor = Executors.newCachedThreadPool();

    /**
     * Created lazily by getMainHandler under the class lock.
     */
    private static Handler mainHandler;
    public static final String TAG = "b";



    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////  Http request tasks (app.http)  //////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    // 失败重试前的等待时间
    private static final long RETRY_DELAY_MILLIS = 500;
    private static final TaskExecutor instance = new TaskExecutor();
    /**
     * Waits out retry delays on a real-time timer thread; the retry itself runs on backgroundExecutor.
     */
    private static final ScheduledExecutorService retryScheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "AdSdkRetry");
                    // Daemon, so a pending retry does not keep the process from exiting.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * Runs the request on the background pool.
     */
    public void enqueue(RequestTask<?> task) {
        // Because RequestTask is passed as a Runnable, it is subject to the pool's silent
        // rejection under heavy load.
        executeBackground(task);
    }

    /**
     * Called after a failed try: while retries remain, counts one down and runs the task again after
     * RETRY_DELAY_MILLIS on the background pool. With none left it does nothing.
     */
    public void scheduleDelayed(final RequestTask<?> task) {
        if (task == null || task.getRetryCount() <= 0) {
            return;
        }
        // For example, a retry count of 2 allows two more runs after the first failure, each 500
        // ms later.
        task.setRetryCount(task.getRetryCount() - 1);
        // Only records the delay on the task; the actual wait is done by retryScheduler.
        task.setDelayMillis(RETRY_DELAY_MILLIS);
        retryScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                executeBackground(task);
            }
        }, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates the main handler and starts the background thread up front, so both exist before the
     * first task is posted.
     */
    public static void init() {
        getMainHandler();
        BackgroundThread.getHandler();
    }

    public static void executeBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    public static void executeCached(Runnable runnable) {
        cachedExecutor.execute(runnable);
    }


    public static void postBackground(Runnable runnable) {
        BackgroundThread.post(runnable);
    }


    public static void removeBackground(Runnable runnable) {
        BackgroundThread.removeTask(runnable);
    }

    public static void postBackgroundDelayed(Runnable runnable, int delayMillis) {
        BackgroundThread.postDelayed(runnable, delayMillis);
    }

    private static final int MSG_UNUSED = 1;

    /**
     * Never waits: on the main thread r runs at once, otherwise it is queued.
     */
    public static void runOnMain(Runnable r) {
        runOnMainThread(r, false);
    }

    /**
     * Always queues, even when called from the main thread.
     */
    public static void postMainDelayed(Runnable r, long delay) {
        getMainHandler().postDelayed(r, delay);
    }

    /**
     * On the main thread r runs inline, whatever wait says, so the call can't block waiting on
     * itself. Otherwise r and a latch (only when wait is true) are sent as a MSG_RUN message, and
     * the caller blocks until MainHandler counts the latch down.
     */
    public static void runOnMainThread(Runnable r,
                                    boolean wait) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            CountDownLatch latch = null;
            if (wait) {
                latch = new CountDownLatch(1);
            }
            Pair<Runnable, CountDownLatch> p = new Pair<Runnable, CountDownLatch>(r, latch);
            getMainHandler().obtainMessage(MSG_RUN, p).sendToTarget();
            if (wait) {
                try {
                    // After an interrupt the call returns, possibly before r has run, with the
                    // interrupt flag set again.
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static Handler getMainHandler() {
        synchronized (TaskExecutor.class) {
            if (mainHandler == null) {
                // Bound to the main looper, so it can be created from any thread.
                mainHandler = new MainHandler();
            }
            return mainHandler;
        }
    }


    public static class MainHandler extends Handler {

        public MainHandler() {
            super(Looper.getMainLooper());
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RUN) {
                @SuppressWarnings("unchecked")
                Pair<Runnable, CountDownLatch> p = (Pair<Runnable, CountDownLatch>) msg.obj;
                try {
                    p.first.run();
                } finally {
                    if (p.second != null) {
                        p.second.countDown();
                    }
                }
            }
        }
    }
}
