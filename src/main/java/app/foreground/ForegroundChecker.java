package app.foreground;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

/**
 * Keeps one shared record of the last reported activity, its label and a foreground flag,
 * alongside static helpers that probe foreground state through ActivityManager or the process's
 * /proc files.
 */
final public class ForegroundChecker {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile ForegroundChecker instance;

    /**
     * Held weakly so this record does not keep a finished activity from being collected.
     */
    private WeakReference<Activity> activityRef;
    private String label;
    private boolean foreground;

    public static ForegroundChecker getInstance() {
        // The first check skips locking once the instance exists; the second, under the lock,
        // stops two threads from each creating one.
        if (instance == null) {
            synchronized (ForegroundChecker.class) {
                if (instance == null) {
                    instance = new ForegroundChecker();
                }
            }
        }
        return instance;
    }

    /**
     * @return 应用的任务是否位于栈顶
     * @throws SecurityException If {@link android.Manifest.permission#GET_TASKS}
     *                           permission is not exists or is closed
     */
    public static boolean isAppOnTop(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        // Asks for a single task, the one on top, which is the only one compared.
        @SuppressWarnings("deprecation") List<ActivityManager.RunningTaskInfo> tasks =
                am.getRunningTasks(1); //@Deprecated
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // True only when the top activity belongs to this package; a missing top activity
            // counts as not on top.
            return topActivity != null && packageName.equals(topActivity.getPackageName());
        }
        return false;
    }

    public static boolean isAppRunningForeground(Context context) {
        ActivityManager am =
                (ActivityManager) Objects.requireNonNull(context.getSystemService(Context.ACTIVITY_SERVICE));

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();

        if (appProcesses != null && !appProcesses.isEmpty()) {
            String packageName = context.getPackageName();

            // Matches the process name exactly against the package name, so a secondary process
            // named like "pkg:remote" is never counted.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

                if (appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        packageName.equals(appProcess.processName))
                    return true;
            }
        }

        return false;
    }

    @SuppressLint("DefaultLocale")
    public static boolean isForegroundCgroup(Context context) throws IOException {
        // Without the cpuctl controller the cgroup text cannot show background placement, so this
        // reports unsupported instead of guessing.
        if (!new File("/dev/cpuctl/tasks").exists()) {
            throw new IOException("not support cpuctl");
        }
        // Reads the cgroup membership of the calling process only.
        String path = String.format("/proc/%d/cgroup", android.os.Process.myPid());
        String result = readFile(path);
        if (TextUtils.isEmpty(result)) {
            throw new IOException(path + "(content is empty)");
        }

        // 默认是前台进程，当文件中出现字符串 "bg_non_interactive" 或 "background"
        // 时，才被认为是后台进程
        return !(result.contains("bg_non_interactive") || result.contains("background"));
    }

    /**
     * Joins lines with "\n" and no trailing newline, so a file "a\nb\n" yields "a\nb" and an empty
     * file yields "".
     */
    public static String readFile(String filePath) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder fileData = new StringBuilder();
            // 行之间以换行符分隔，末尾不加换行符
            String separator = "";
            String readData;
            reader = new BufferedReader(new FileReader(filePath));
            readData = reader.readLine();
            while (readData != null) {
                fileData.append(separator).append(readData);
                // Set after the first append so the result never starts with a newline.
                separator = "\n";
                readData = reader.readLine();
            }
            return fileData.toString();
        } finally {
            // A failure while closing is dropped so it cannot replace the returned text or an
            // exception already thrown.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public static boolean isProcessRunning(Context context) throws IOException {
        try {
            String path = String.format("/proc/%d/stat", android.os.Process.myPid());
            String result = readFile(path);
            if (TextUtils.isEmpty(result)) {
                throw new IOException(path + "(content is empty)");
            }
            // Splits on runs of whitespace; at least 41 tokens are needed before index 40 can be
            // read.
            String[] array = result.split("\\s+");
            if (array != null && array.length > 40) {
                int status = Integer.parseInt(array[40]);
                return status == 0;
            }
            throw new IOException(path + "(no match status)");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * 获取记录的 Activity
     */
    public Activity getActivity() {
        // Null when update was never called or the activity has been collected.
        return activityRef == null ? null : activityRef.get();
    }

    public void update(Activity activity, String label, boolean isForeground) {
        // Replaces the previous record; the flag is recomputed from the activity through
        // isAppInForeground.
        activityRef = new WeakReference<>(activity);
        this.label = label;
        this.foreground = isAppInForeground(activity);
    }

    public boolean isAppInForeground(final Context context) {
        // Before Lollipop the top-task check is used; later releases rely on process importance.
        // Any exception is logged and the result falls back to false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                return isAppOnTop(context);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            try {
                return !isCurrentProcessBackground(context);
            } catch (Exception e) {
                e.printStackTrace();
                // Dont care Exception
            }
        }
        return false;
    }

    /**
     * True only when the process named after the package is found with an importance other than
     * foreground; if no such process is listed the result is false.
     */
    public boolean isCurrentProcessBackground(Context context) {
        //获取ActivityManager
        ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的进程
        List<ActivityManager.RunningAppProcessInfo> processes = mAm.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            //找到当前应用的进程，并判断是否为前台
            if (process.processName.equals(context.getPackageName())) {
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

}
