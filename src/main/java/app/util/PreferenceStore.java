/*
 * Reads and writes SDK settings in one private SharedPreferences file. putValue picks the editor
 * method from the value's runtime type and stores anything else, such as a String[], as JSON text.
 * getValue picks the reader from the type of the default, so a caller must pass a default of the
 * type that was stored.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储（SharedPreferences，文件名 jasmine_sdk）。
 * getValue returns the type of its default: String, Long, Boolean, Integer, Float or String[].
 * A String[] is kept as a JSON array string. Keys in use: appId, LaunchResp (json), sdkUser
 * (String[]), limitFeedRules (Long), taskGuidState (Boolean).
 */
public final class PreferenceStore {

    private static final String FILE_NAME = "jasmine_sdk";

    // 未设置的 appId 等字符串取值
    public static String defaultValue = "";
    // 未设置的渠道号等整数取值
    public static int unsetCode = -1;

    private PreferenceStore() {
    }

    /**
     * Every read and write goes through this one file, opened in private mode.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取 key 对应的值，类型与 defValue 相同；未保存、类型不符或读取失败时返回 defValue。
     * With a null default the raw stored value (or null) is returned.
     */
    public static Object getValue(Context context, String key, Object defValue) {
        if (context == null || key == null) {
            return defValue;
        }
        try {
            SharedPreferences sp = prefs(context);
            // Checked first so an absent key returns the default object itself, for any default
            // type.
            if (!sp.contains(key)) {
                return defValue;
            }
            if (defValue instanceof String) {
                return sp.getString(key, (String) defValue);
            } else if (defValue instanceof Long) {
                // A key stored as another type makes getLong throw ClassCastException, which is
                // caught below, so the default comes back.
                return sp.getLong(key, (Long) defValue);
            } else if (defValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defValue);
            } else if (defValue instanceof Integer) {
                return sp.getInt(key, (Integer) defValue);
            } else if (defValue instanceof Float) {
                return sp.getFloat(key, (Float) defValue);
            } else if (defValue instanceof String[]) {
                String json = sp.getString(key, null);
                // Stored text ["a","b"] gives a two-element array; stored text null parses to
                // null, which falls back to the default.
                String[] array = json == null ? null : JsonHelper.fromJson(json, String[].class);
                return array == null ? defValue : array;
            } else if (defValue == null) {
                // The stored object is returned as is, with whatever type it was saved as.
                return sp.getAll().get(key);
            }
        } catch (Exception e) {
            // 类型不符（ClassCastException）或 json 损坏时返回默认值
        }
        // Reached for default types not listed above, such as Double, and after any caught
        // exception.
        return defValue;
    }

    /**
     * 保存 key 对应的值；value 为 null 时删除该 key。其他类型以 json 字符串保存。
     */
    public static void putValue(Context context, String key, Object value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            // With the key removed, the next getValue returns its default through the contains
            // check.
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // String[] 等保存为 json
            editor.putString(key, JsonHelper.toJson(value));
        }
        // apply updates memory at once and writes the file in the background, so a read right
        // after sees the new value.
        editor.apply();
    }
}
