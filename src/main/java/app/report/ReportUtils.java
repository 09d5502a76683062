package app.report;

import android.text.TextUtils;

import com.aldevan.cantaloupe.utils.LogUtils2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ad.define.ApiAdUrlDefine;
import z9.z9.z9.thread.TaskExecutor;

/**
 * 监测链接：替换点击宏，后台 GET 上报
 */
public final class ReportUtils {

    private static final String TAG = "ReportUtils";
    private static final int TIMEOUT = 10 * 1000;

    private static final String MACRO_DOWN_X = "__DOWN_X__";
    private static final String MACRO_DOWN_Y = "__DOWN_Y__";
    private static final String MACRO_UP_X = "__UP_X__";
    private static final String MACRO_UP_Y = "__UP_Y__";
    private static final String MACRO_WIDTH = "__WIDTH__";
    private static final String MACRO_HEIGHT = "__HEIGHT__";
    private static final String MACRO_CLICK_ID = "__CLICK_ID__";
    private static final String MACRO_TS = "__TS__";

    private ReportUtils() {
    }

    /**
     * 替换点击宏；没有宏的链接原样返回，null 返回 null
     */
    public static String replaceMacros(String url, ApiAdUrlDefine info) {
        if (url == null || !url.contains("__")) {
            return url;
        }
        ApiAdUrlDefine c = info != null ? info : new ApiAdUrlDefine();
        return url.replace(MACRO_DOWN_X, String.valueOf(c.downX))
                .replace(MACRO_DOWN_Y, String.valueOf(c.downY))
                .replace(MACRO_UP_X, String.valueOf(c.upX))
                .replace(MACRO_UP_Y, String.valueOf(c.upY))
                .replace(MACRO_WIDTH, String.valueOf(c.viewWidth))
                .replace(MACRO_HEIGHT, String.valueOf(c.viewHeight))
                .replace(MACRO_CLICK_ID, c.clickId == null ? "" : c.clickId)
                .replace(MACRO_TS, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 逐个上报监测链接（后台线程 GET）；非 http(s) 的条目跳过
     */
    public static void reportUrls(final String event, List<String> urls, ApiAdUrlDefine info) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        final List<String> targets = new ArrayList<>();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            String lower = url.trim().toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                LogUtils2.d(TAG, event + " skip: " + url);
                continue;
            }
            targets.add(replaceMacros(url.trim(), info));
        }
        if (targets.isEmpty()) {
            return;
        }
        TaskExecutor.executeBackground(new Runnable() {
            @Override
            public void run() {
                for (String target : targets) {
                    sendGet(event, target);
                }
            }
        });
    }

    private static void sendGet(String event, String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                while (in.read(buf) != -1) {
                    // 丢弃响应内容
                }
                in.close();
            }
            LogUtils2.d(TAG, event + " report " + code + ": " + url);
        } catch (Exception e) {
            LogUtils2.e(TAG, event + " report failed: " + url + " " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
