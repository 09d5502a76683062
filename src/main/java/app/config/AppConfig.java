/*
 * Holds compile-time settings for the app's identity, its ad server endpoint and its logging and
 * debug switches. Every field is public static final, so callers compile the values in, and
 * changing one needs a rebuild.
 */
package app.config;

public final class AppConfig {
    // apk标志 ===================================================
    // 包名
    public static final String PACKAGE_NAME = "com.aldevan.cantaloupe";
    // 构建类型
    public static final String BUILD_TYPE = "release";
    // 版本号
    public static final String VERSION_NAME = "1.2.5";
    // 渠道号
    public static final String CHANNEL = "X";
    public static final String SDK_VERSION = "1.4.9";
    public static final String VERSION_CODE = "149";
    // 广告服务地址
    public static final String AD_SERVER_URL = "http://127.0.0.1:18765";

    // 调试开关 ===================================================
    // 日志
    public static final boolean ENABLE_LOG = false;
    // 调试模式
    public static final boolean ENABLE_DEBUG_MODE = false;
}
