/*
 * Brings the SDK up from any context. It records the application context and appId, starts
 * TaskExecutor and the image cache, and hooks activity lifecycle events and screen on/off
 * broadcasts. It then asks RtaClient for the launch config: a success is passed with the caller's
 * callback to AdTaskScheduler, and a failure calls initFailed directly. The registration state
 * lives in the singleton, so a repeated init on the same Application registers nothing twice, and
 * a new Application moves both registrations over.
 */
package app.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.aldevan.cantaloupe.bean.LaunchResp;
import com.aldevan.cantaloupe.common.LifecycleType;
import com.aldevan.cantaloupe.engine.JasmineEngine;
import com.aldevan.cantaloupe.ui.runtime.ActivityTaskManager;
import com.aldevan.cantaloupe.utils.LogUtils;

import app.task.AdTaskScheduler;
import app.task.RtaClient;
import app.util.PreferenceStore;
import app.util.ViewExposureTracker;
import sdk.ad.core.util.image.ImageLoader;
import z9.z9.z9.thread.TaskExecutor;

/**
 * SDK 启动：保存应用 context 与 appId，启动线程与图片缓存，注册 activity 生命周期回调与亮灭屏广播，
 * 拉取启动配置交给 AdTaskScheduler，并回调 initSuccess / initFailed。
 */
public final class SdkInitializer {

    private static final String TAG = "SdkInitializer";

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SdkInitializer instance;
    /**
     * Static and overwritten by every init, so it always holds the context of the latest call.
     */
    private static Context appContext;

    /**
     * The Application that the lifecycle callbacks are currently registered on, or null if they
     * are not registered.
     */
    private Application lifecycleApp;
    private BroadcastReceiver screenReceiver;
    /**
     * The context that screenReceiver was registered on. Unregistering must use this same context.
     */
    private Context receiverContext;

    private SdkInitializer() {
    }

    public static SdkInitializer getInstance() {
        if (instance == null) {
            synchronized (SdkInitializer.class) {
                if (instance == null) {
                    instance = new SdkInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * The application context kept by the last init, or null before any init.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 初始化SDK（参数已由 JasmineEngine 校验）
     *
     * @param context  任意 context，保存其 application context
     * @param appId    媒体方appId
     * @param channel  渠道号
     * @param fromInit 交给 AdTaskScheduler：由 SDK 初始化调用
     * @param callBack 结果回调：成功一次 initSuccess，或失败一次 initFailed
     */
    public void init(Context context, final String appId, final int channel, final boolean fromInit,
                     final JasmineEngine.InitCallBack callBack) {
        // Falls back to the given context when it has no application context.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = app;
        // Stored under "appId", where SplashAd.show later reads it for its feedback reports.
        PreferenceStore.putValue(app, "appId", appId);

        TaskExecutor.init();
        try {
            // The preload runs inside try, so a cache failure is only logged and init goes on.
            ImageLoader.preload(app, null);
        } catch (Exception e) {
            // 图片缓存不可用不影响初始化
            LogUtils.e(TAG, "image cache init failed: " + e.getMessage());
        }
        // The original context is passed too, so that an Activity caller can be recorded even
        // though it never passes through the callbacks' onActivityCreated.
        registerLifecycle(context, app);
        registerScreenReceiver(app);

        // RtaClient reports every failed try; the caller hears the first failure only, and a
        // later success then only stores the config.
        final boolean[] reported = {false};
        RtaClient.getInstance(app).requestLaunch(appId, new RtaClient.LaunchListener() {
            @Override
            public void onSuccess(LaunchResp launchResp) {
                JasmineEngine.InitCallBack target = reported[0] ? null : callBack;
                reported[0] = true;
                AdTaskScheduler.getInstance(app).init(appId, channel, launchResp, fromInit, target);
            }

            @Override
            public void onFailed(String error) {
                LogUtils.e(TAG, "launch failed: " + error);
                if (!reported[0]) {
                    reported[0] = true;
                    if (callBack != null) {
                        callBack.initFailed(error);
                    }
                }
            }
        });
    }

    /**
     * Registers the activity callbacks once per Application. An Activity passed to init is
     * recorded at once, since its own ON_CREATE may already have passed.
     */
    private void registerLifecycle(Context context, Context app) {
        if (context instanceof Activity) {
            ActivityTaskManager.getInstance().addActivity((Activity) context);
        }
        Application application = null;
        if (app instanceof Application) {
            application = (Application) app;
        } else if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        }
        // Returning here on the same Application stops repeated inits from registering the
        // callbacks twice. With no Application found, nothing is registered.
        if (application == null || application == lifecycleApp) {
            return;
        }
        // When init moves to another Application, the old registration is dropped first, so events
        // are never counted from two Applications at once.
        if (lifecycleApp != null) {
            lifecycleApp.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleApp = application;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ActivityTaskManager.getInstance().addActivity(activity);
            ForegroundChecker.getInstance().update(activity, LifecycleType.ON_CREATE.getLifeTypeName(), false);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // 已记录的 activity 不会重复添加
            ActivityTaskManager.getInstance().addActivity(activity);
            // Resume is the only event passed to ForegroundChecker with true. Every other event
            // passes false.
            ForegroundChecker.getInstance().update(activity, LifecycleType.ON_RESUME.getLifeTypeName(), true);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ForegroundChecker.getInstance().update(activity, LifecycleType.ON_PAUSE.getLifeTypeName(), false);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ForegroundChecker.getInstance().update(activity, LifecycleType.ON_STOP.getLifeTypeName(), false);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The activity is removed from the task list before ForegroundChecker hears
            // ON_DESTROY.
            ActivityTaskManager.getInstance().removeActivity(activity);
            ForegroundChecker.getInstance().update(activity, LifecycleType.ON_DESTROY.getLifeTypeName(), false);
        }
    };

    /**
     * 亮灭屏监听：灭屏结束当前可见期（hide），亮屏重新检测曝光（show）。每个 Application 只注册一次。
     */
    private void registerScreenReceiver(Context app) {
        // A receiver already registered on this same context is kept as it is.
        if (screenReceiver != null && receiverContext == app) {
            return;
        }
        if (screenReceiver != null) {
            // 换了 Application：从旧的注销后重新注册
            unregisterScreenReceiver(app);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent == null ? null : intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ViewExposureTracker.getInstance().hide();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    ViewExposureTracker.getInstance().show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            // Android 13 (API 33) added the flags overload. RECEIVER_NOT_EXPORTED keeps other apps
            // from delivering broadcasts to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
            // The fields are set only after registration succeeds. A failed register leaves
            // screenReceiver null, so the next init tries again.
            screenReceiver = receiver;
            receiverContext = app;
        } catch (Exception e) {
            LogUtils.e(TAG, "register screen receiver failed: " + e.getMessage());
        }
    }

    /**
     * 注销亮灭屏监听（JasmineEngine.destroy）。The receiver is removed from the context it was
     * registered on, whatever context is passed; a later init registers it again.
     */
    public void unregisterScreenReceiver(Context context) {
        if (screenReceiver == null) {
            return;
        }
        Context target = receiverContext != null ? receiverContext : context.getApplicationContext();
        try {
            target.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            LogUtils.e(TAG, "unregister screen receiver failed: " + e.getMessage());
        }
        // Both fields are cleared even when unregistering throws, so a later init always registers
        // a fresh receiver.
        screenReceiver = null;
        receiverContext = null;
    }
}
