/*
 * Holds one process-wide engine that checks SDK setup input and hands it to SdkInitializer.
 * getInstance builds the instance on the first call with double-checked locking on a volatile
 * field and keeps that call's Context; later calls ignore their Context. init checks, in order,
 * that a callback exists, the context exists, appId is non-empty digits, the network is up and the
 * channel is allowed, then delegates. Each failed check reports through initFailed and stops.
 * destroy unregisters the screen receiver using the same stored context.
 */
package com.aldevan.cantaloupe.engine;

import android.content.Context;
import android.text.TextUtils;

import com.aldevan.cantaloupe.utils.NetworkUtils;

import app.foreground.SdkInitializer;
import app.util.DeviceUtils;

/**
 * sdk初始化引擎
 */
public final class JasmineEngine {

    private static volatile JasmineEngine instance;
    /**
     * Context from the first getInstance call; init and destroy both act on it for the life of the
     * process.
     */
    private Context context;

    private JasmineEngine(Context context) {
        this.context = context;
    }

    /**
     * JasmineEngine的单例，确保整个进程周期内只有一份实例且线程安全。
     */
    public static JasmineEngine getInstance(final Context context) {
        if (instance == null) {
            synchronized (JasmineEngine.class) {
                if (instance == null) {
                    instance = new JasmineEngine(context);
                }
            }
        }
        return instance;
    }

    /**
     * 内部初始化SDK
     *
     * @param appId    媒体方appId
     * @param channel  渠道号
     * @param callBack 初始化后的回调
     */
    private void initInternal(String appId,
                              int channel,
                              InitCallBack callBack) {
        // With no callback there is nowhere to report a failure, so the call returns silently.
        if (callBack == null) {
            return;
        }
        if (context == null) {
            callBack.initFailed("context 不能为空");
            return;
        }
        // An appId like "10023" passes; an empty string or "a1" fails and is reported with the
        // same empty-appId message.
        if (!TextUtils.isEmpty(appId) && TextUtils.isDigitsOnly(appId)) {
            if (!NetworkUtils.isNetworkConnected(context)) {
                callBack.initFailed("网络异常，请检查网络链接状况");
                return;
            }
             // The channel is accepted when DeviceUtils approves its decimal string, or when it is
             // exactly 999; any other value fails without reaching SdkInitializer.
             if (DeviceUtils.isInRange1To14(String.valueOf(channel))
                 || channel == 999) {
                SdkInitializer.getInstance().init(context, appId, channel, true, callBack);
            } else {
                 callBack.initFailed("channel illegal，please check channel");
            }
        } else {
            callBack.initFailed("AppId 不能为空");
        }
    }


    /**
     * 初始化SDK
     *
     * @param appId    媒体方appId
     * @param channel  渠道号
     * @param callBack 初始化后的回调
     */
    public JasmineEngine init(String appId,
                              int channel,
                              InitCallBack callBack) {
        initInternal(appId, channel, callBack);
        // Returns the engine itself so calls can be chained; success or failure arrives only
        // through the callback.
        return this;
    }

    /**
     * 销毁时释放SDK内部资源
     */
    public void destroy() {
        if (context != null ) {
            SdkInitializer.getInstance().unregisterScreenReceiver(context);
        }
    }

    /**
     * SDK初始化回调接口
     */
    public interface InitCallBack {

        /***
         * 初始化成功的回调
         */
        void initSuccess();
        /**
         * 初始化失败的回调
         */
       void initFailed(String error);

    }
}
