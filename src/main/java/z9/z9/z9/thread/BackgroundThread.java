/*
 * A single shared HandlerThread named "bg.tasks", started the first time getHandler runs, while
 * the class lock is held. post, postDelayed and removeTask all go through that handler, so tasks
 * run one at a time, in order, on that one thread.
 */
package z9.z9.z9.thread;

import android.os.Handler;
import android.os.HandlerThread;

public final class BackgroundThread extends HandlerThread {

    private static BackgroundThread sInstance;
    private static Handler sHandler;

    public BackgroundThread() {
        super("bg.tasks");
    }

    /**
     * Runs only inside getHandler's lock, so only one thread is ever created. getLooper blocks
     * until the new thread has prepared its looper.
     */
    private static void ensureStarted() {
        if (sInstance == null) {
            sInstance = new BackgroundThread();
            sInstance.start();
            sHandler = new Handler(sInstance.getLooper());
        }
    }

    public static Handler getHandler() {
        synchronized (BackgroundThread.class) {
            ensureStarted();
            return sHandler;
        }
    }

    public static void removeTask(Runnable task) {
        getHandler().removeCallbacks(task);
    }

    public static void post(Runnable task) {
        getHandler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        getHandler().postDelayed(task, delayMillis);
    }
}
