/*
 * Fills click macros in tracking links and sends each link as a background GET. Results and
 * failures are only logged, and nothing is retried here.
 */
package app.report;

import com.aldevan.cantaloupe.utils.LogUtils;

import java.io.File;
import java.util.List;

import ad.define.ApiAdUrlDefine;
import app.http.HttpClient;
import app.http.ResultCallback;

/**
 * 监测链接：替换点击宏，后台 GET 上报
 */
public final class ReportUtils {

    private static final String TAG = "ReportUtils";

    private ReportUtils() {
    }

    /**
     * 替换点击宏；没有宏的链接原样返回，null 返回 null
     */
    public static String replaceMacros(String url, ApiAdUrlDefine info) {
        if (url == null) {
            return null;
        }
        // Every occurrence of each macro is replaced. For example, a link holding __DOWN_X__ with
        // downX 120 gets 120 there, a null clickId becomes empty, and __TS__ becomes the current
        // time in milliseconds. info must not be null.
        return url.replace("__DOWN_X__", String.valueOf(info.downX))
                .replace("__DOWN_Y__", String.valueOf(info.downY))
                .replace("__UP_X__", String.valueOf(info.upX))
                .replace("__UP_Y__", String.valueOf(info.upY))
                .replace("__WIDTH__", String.valueOf(info.viewWidth))
                .replace("__HEIGHT__", String.valueOf(info.viewHeight))
                .replace("__CLICK_ID__", info.clickId == null ? "" : info.clickId)
                .replace("__TS__", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 逐个上报监测链接（后台线程 GET）；非 http(s) 的条目跳过
     */
    public static void reportUrls(final String event, List<String> urls, ApiAdUrlDefine info) {
        for (final String url : urls) {
            // The "http" prefix check lets both http and https through. Null entries and other
            // schemes are skipped without a log.
            if (url == null || !url.startsWith("http")) {
                continue;
            }
            // Macros are filled per link just before its request. Each GET is independent, so one
            // failing link does not stop the rest.
            HttpClient.get(replaceMacros(url, info), null, String.class, 0, new ResultCallback<String>() {
                @Override
                public void onFile(String result, String resultString, File file) {
                    LogUtils.d(TAG, event + " reported: " + url);
                }

                @Override
                public void onFailure(boolean isTransfinite, String msg) {
                    LogUtils.e(TAG, event + " report failed: " + url + " " + msg);
                }
            });
        }
    }
}
