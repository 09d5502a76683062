/*
 * Keeps the server launch config in local preferences for later reads. init completes missing
 * fields through fillDefaults, then writes the whole object as JSON and also writes the sdkUser
 * list and limitFeedRules under their own keys. It reports initSuccess only after those writes are
 * queued. The singleton holds only the application context from the latest getInstance call with a
 * non-null context, and init writes through that context.
 */
package app.task;

import android.content.Context;

import com.aldevan.cantaloupe.bean.LaunchResp;
import com.aldevan.cantaloupe.engine.JasmineEngine;
import com.aldevan.cantaloupe.utils.LogUtils;

import java.util.ArrayList;

import app.util.JsonHelper;
import app.util.PreferenceStore;

/**
 * Stores the launch config where SplashEngine and FeedViewControl read it: "LaunchResp" (json),
 * "sdkUser" (String[]) and "limitFeedRules" (Long).
 */
public final class AdTaskScheduler {

    private static final String TAG = "AdTaskScheduler";

    /**
     * volatile so the double-checked creation publishes a fully built instance to other threads.
     */
    private static volatile AdTaskScheduler instance;
    private Context context;

    private AdTaskScheduler() {
    }

    /**
     * Each call with a context replaces the one kept, so a new Application is never served by a
     * stale one.
     */
    public static AdTaskScheduler getInstance(Context context) {
        if (instance == null) {
            synchronized (AdTaskScheduler.class) {
                if (instance == null) {
                    instance = new AdTaskScheduler();
                }
            }
        }
        if (context != null) {
            Context app = context.getApplicationContext();
            instance.context = app != null ? app : context;
        }
        return instance;
    }

    /**
     * 保存启动配置
     *
     * @param appId      媒体方appId（SdkInitializer 已保存）
     * @param channel    渠道号（PreferenceStore.unsetCode 表示未知）
     * @param launchResp 服务端下发的启动配置
     * @param fromInit   是否由 SDK 初始化调用
     * @param callBack   可为 null；保存后回调 initSuccess
     */
    public void init(String appId, int channel, LaunchResp launchResp, boolean fromInit,
                     JasmineEngine.InitCallBack callBack) {
        // A null config is reported as a failure and nothing is written, so the values stored
        // earlier stay.
        if (launchResp == null) {
            if (callBack != null) {
                callBack.initFailed("launch config is null");
            }
            return;
        }
        // Must come first: without it getSdkUser may be null and toArray would throw.
        fillDefaults(launchResp);
        PreferenceStore.putValue(context, "LaunchResp", JsonHelper.toJson(launchResp));
        // Saved as a String[] so PreferenceStore keeps it as a JSON array string.
        PreferenceStore.putValue(context, "sdkUser", launchResp.getSdkUser().toArray(new String[0]));
        PreferenceStore.putValue(context, "limitFeedRules", launchResp.getLimitFeedRules());
        // channel is only logged; it is not stored.
        LogUtils.d(TAG, "launch config stored, channel " + channel + ", sdkUser " + launchResp.getSdkUser());
        if (callBack != null) {
            callBack.initSuccess();
        }
    }

    /**
     * 补全服务端未下发的字段：sdkUser 为空时取空列表，limitFeedRules 小于 0 时取 0（不限制），msg 为空时取 ""。
     */
    public static void fillDefaults(LaunchResp launchResp) {
        if (launchResp == null) {
            return;
        }
        if (launchResp.getSdkUser() == null) {
            launchResp.setSdkUser(new ArrayList<String>());
        }
        // A negative value such as -5 becomes 0; zero and positive values are kept as sent.
        if (launchResp.getLimitFeedRules() < 0) {
            launchResp.setLimitFeedRules(0L);
        }
        if (launchResp.getMsg() == null) {
            launchResp.setMsg("");
        }
    }
}
