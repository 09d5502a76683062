/*
 * Thin wrappers over android.util.Log that write only while AppConfig.ENABLE_LOG is on; the
 * single-argument e uses the tag Cantaloupe.
 */
package com.aldevan.cantaloupe.utils;

import android.util.Log;

import app.config.AppConfig;

/**
 * 日志，只在 AppConfig.ENABLE_LOG 打开时输出
 */
public final class LogUtils {

    private static final String DEFAULT_TAG = "Cantaloupe";

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        if (AppConfig.ENABLE_LOG) {
            // String.valueOf turns a null tag or message into the text null, since Log does not
            // accept a null message.
            Log.d(String.valueOf(tag), String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (AppConfig.ENABLE_LOG) {
            Log.i(String.valueOf(tag), String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (AppConfig.ENABLE_LOG) {
            Log.e(String.valueOf(tag), String.valueOf(msg));
        }
    }

    /**
     * 错误日志，使用默认 tag（msg 常为 e.getMessage()，可能为 null）
     */
    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }
}
