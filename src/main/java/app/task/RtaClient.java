/*
 * Makes the SDK's three server calls: launch config, ad request and event feedback. Each public
 * method builds an ordered body and binds the listener's two methods as handlers. post sends the
 * body to AD_SERVER_URL plus the path with one retry. It turns a null result or a nonzero code
 * into a failure message and hands every outcome to TaskExecutor.runOnMain. The instance holds no
 * state, so one client serves all callers.
 */
package app.task;

import android.content.Context;
import android.text.TextUtils;

import com.aldevan.cantaloupe.bean.BaseResp;
import com.aldevan.cantaloupe.bean.CreateResp;
import com.aldevan.cantaloupe.bean.LaunchResp;
import com.aldevan.cantaloupe.utils.LogUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.config.AppConfig;
import app.http.HttpClient;
import app.http.ResultCallback;
import z9.z9.z9.thread.TaskExecutor;

/**
 * 广告服务客户端（地址见 AppConfig.AD_SERVER_URL）。
 * Every request is a JSON POST with one retry. Each failed try and every answer with code != 0
 * reaches onFailed, so a listener may hear onFailed twice for one request. Listeners are called on
 * the main thread.
 */
public final class RtaClient {

    private static final String TAG = "RtaClient";
    // 失败后重试一次
    private static final int RETRY_COUNT = 1;

    private static volatile RtaClient instance;

    private RtaClient() {
    }

    /**
     * The context is not kept; the client needs only the server address.
     */
    public static RtaClient getInstance(Context context) {
        if (instance == null) {
            synchronized (RtaClient.class) {
                if (instance == null) {
                    instance = new RtaClient();
                }
            }
        }
        return instance;
    }

    /**
     * 拉取启动配置：POST /launch {"appId"}
     */
    public void requestLaunch(String appId, LaunchListener listener) {
        // LinkedHashMap iterates its keys in the order they are put.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("appId", appId);
        // listener::onSuccess evaluates listener at once, so a null listener throws
        // NullPointerException before any request is made.
        post("/launch", body, LaunchResp.class, listener::onSuccess, listener::onFailed);
    }

    /**
     * 请求广告：POST /ad {"appId","count","adType"}
     */
    public void requestAd(String appId, int count, String adType, CreateListener listener) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("appId", appId);
        body.put("count", count);
        body.put("adType", adType);
        post("/ad", body, CreateResp.class, listener::onSuccess, listener::onFailed);
    }

    /**
     * 上报广告事件：POST /feedback {"appId","id","creativeId","typeId","landingUrl","error","isClick"}
     */
    public void reportFeedback(String appId, String id, String creativeId, int typeId, String landingUrl,
                               String error, boolean isClick, FeedListener listener) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("appId", appId);
        body.put("id", id);
        body.put("creativeId", creativeId);
        body.put("typeId", typeId);
        body.put("landingUrl", landingUrl);
        body.put("error", error);
        body.put("isClick", isClick);
        // BaseResp carries only code and msg, so those are all post can check for feedback.
        post("/feedback", body, BaseResp.class, listener::onSuccess, listener::onFailed);
    }

    private <M extends BaseResp> void post(final String path, Map<String, Object> body, Class<M> klass,
                                           final Handler<M> onSuccess, final Handler<String> onFailed) {
        // A RETRY_COUNT of 1 allows at most two tries per request.
        HttpClient.post(AppConfig.AD_SERVER_URL + path, body, klass, RETRY_COUNT, new ResultCallback<M>() {
            @Override
            public void onFile(final M result, String resultString, File file) {
                // A result that could not be read arrives as null and counts as a failure.
                if (result == null) {
                    fail(path, onFailed, "empty response");
                } else if (result.getCode() != 0) {
                    // With an empty msg the message names the code; code 3 gives "error code 3".
                    fail(path, onFailed, TextUtils.isEmpty(result.getMsg())
                            ? "error code " + result.getCode() : result.getMsg());
                } else {
                    // Success goes to the main thread like failures do, so listeners may touch
                    // views directly.
                    TaskExecutor.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess.handle(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(boolean isTransfinite, String msg) {
                // isTransfinite is dropped; listeners receive only the message.
                fail(path, onFailed, msg);
            }
        });
    }

    /**
     * The log names the path so the failing endpoint shows, then the message is delivered on the
     * main thread.
     */
    private static void fail(String path, final Handler<String> onFailed, final String msg) {
        LogUtils.e(TAG, path + " failed: " + msg);
        TaskExecutor.runOnMain(new Runnable() {
            @Override
            public void run() {
                onFailed.handle(msg);
            }
        });
    }

    /**
     * Lets post take any listener's onSuccess or onFailed as a method reference.
     */
    private interface Handler<T> {
        void handle(T value);
    }

    public interface LaunchListener {
        void onSuccess(LaunchResp launchResp);

        void onFailed(String error);
    }

    public interface CreateListener {
        void onSuccess(CreateResp createResp);

        void onFailed(String error);
    }

    public interface FeedListener {
        void onSuccess(BaseResp baseResp);

        void onFailed(String error);
    }
}
