/*
 * Opens an installed app by sending a view intent for a deep link. The singleton keeps the
 * application context of the first getInstance call and ignores contexts passed later.
 * wakeUpByPackage builds the intent, limits it to one package and reports the outcome through
 * WakeupCallback. isPackageInstalled is a static check that works without the singleton.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.aldevan.cantaloupe.utils.LogUtils;

/**
 * 通过 deep link 唤起已安装的应用
 */
public final class AppLauncher {

    private static final String TAG = "AppLauncher";
    private static volatile AppLauncher instance;

    private final Context context;

    public interface WakeupCallback {
        void onSuccess();

        void onFailure(String error);
    }

    private AppLauncher(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static AppLauncher getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLauncher.class) {
                if (instance == null) {
                    instance = new AppLauncher(context);
                }
            }
        }
        return instance;
    }

    /**
     * @return 包名对应的应用是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 用 url 唤起指定包名的应用
     */
    public void wakeUpByPackage(String url, String packageName, WakeupCallback callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // With the package set, only that app may handle the link; if it cannot, startActivity
            // throws and onFailure runs instead of another app opening it.
            intent.setPackage(packageName);
            // Needed because the kept context is not an activity, and starting an activity from
            // one without a new task throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // onSuccess means only that the start was issued without an exception.
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "wakeUp failed: " + e.getMessage());
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        }
    }
}
