/*
 * Static helpers for Android apps: device, SIM and network details from system services,
 * lock-screen state, click debouncing, date formatting, check-digit checks on 14- and 15-digit ID
 * strings, random numbers, regex range checks and list deep copies. The identifier getters check
 * READ_PHONE_STATE on API 23 and later, and most of them turn failures into an empty string. A
 * stored device identifier is looked up in system settings, then in private SharedPreferences,
 * then in a file on external storage. On Q and later, getImei returns the first line of that file
 * and also keeps it in a static field. The click checks keep their last accepted times in static
 * fields, so all callers in the process share the same windows.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备工具类
 */
public final class
DeviceUtils {


    public static final boolean DEBUG_MODE = false;

    /**
     * Last accepted time for both isRepeatWithin1s and isRepeatWithin1ms, so a call to either one
     * moves the window for the other.
     */
    private static long lastClickMillis;
    /**
     * Last accepted time for isRapidRepeat only. It starts at 0, so the first call always falls
     * outside the 5000 ms window.
     */
    private static long lastDebounceMillis;

    private static String cachedDeviceId = "";
    /**
     * Filled by cacheDnaFromFile, whose result getImei returns on Q and later.
     */
    private static String cachedDnaFromFile = "";
    /**
     * 是否处于锁屏状态 false-处于锁屏状态 true-未处于锁屏状态
     */
    @SuppressLint("WrongConstant")
    public static boolean isUnlocked(Context context) {
        // Any exception, including a null KeyguardManager, counts as unlocked, so callers never
        // see a failure here.
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // True while the keyguard restricts input (the screen is locked), so the negation
            // below gives true for unlocked.
            boolean inKeyguardRestrictedInputMode = km.inKeyguardRestrictedInputMode();
            return !inKeyguardRestrictedInputMode;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 返回当前的 SIM 卡状态
     */
    public static int getSimState(Context context) {
        // Nothing is caught here, so any exception from the service lookup reaches the caller.
        TelephonyManager tm = getTelephonyManager(context);
        return tm.getSimState();
    }

    /**
     * 返回IMSI
     */
    @SuppressLint("HardwareIds")
    public static String getImsi(Context context) {
        try {
            //6.0及以上动态申请
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A missing runtime permission gives "" rather than a SecurityException. Below API
                // 23 the call is made without this check.
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                } else {
                    return getTelephonyManager(context).getSubscriberId();
                }
            } else {
                return getTelephonyManager(context).getSubscriberId();
            }
        } catch (Exception e) {
            // Also covers a SecurityException from getSubscriberId, so callers get "" whenever the
            // value cannot be read.
            return "";
        }

    }

    /**
     * 返回当前网络运营商
     */
    public static String getNetworkOperatorName(Context context) {
        try {
            TelephonyManager tm = getTelephonyManager(context);
            return tm.getNetworkOperatorName();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * 返回SIM卡序列号
     */
    @SuppressLint("HardwareIds")
    public static String getSimSerialNumber(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Same permission gate as getImsi: "" when READ_PHONE_STATE is not granted on API
                // 23 and later.
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "";
                } else {
                    TelephonyManager tm = getTelephonyManager(context);
                    return tm.getSimSerialNumber();
                }
            } else {
                TelephonyManager tm = getTelephonyManager(context);
                return tm.getSimSerialNumber();
            }
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * 返回SIM卡运营商名字
     */
    public static String getSimOperatorName(Context context) {
        try {
            TelephonyManager tm = getTelephonyManager(context);
            return tm.getSimOperatorName();
        } catch (Exception e) {
            return "";
        }

    }

    @SuppressLint("WrongConstant")
    private static TelephonyManager getTelephonyManager(Context context) {
        // Goes through the application context, so the service is never tied to a short-lived
        // Activity context.
        Context applicationContext = context.getApplicationContext();
        return (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    }


    //正常md5
    public static String md5(String plainText) {
        // Null or empty input gives "" without hashing. The method gives null only when MD5 or
        // UTF-8 is unavailable.
        if (TextUtils.isEmpty(plainText)) {
            return "";
        }
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        StringBuilder md5code = new StringBuilder(2 * secretBytes.length);
        for (byte secretByte : secretBytes) {
            // Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
            // leading zero. For example, byte 0x0a becomes "0a", so the result is always 32
            // lowercase hex characters.
            int i = secretByte & 0xff;
            if (i < 0x10) {
                md5code.append("0");
            }
            md5code.append(Integer.toHexString(i));
        }
        return md5code.toString();
    }


    /**
     * 是否快速点击
     */
    public static boolean isRapidRepeat() {
        long now = System.currentTimeMillis();
        long elapsedRealtime = now - lastDebounceMillis;
        // The elapsed time must be strictly positive and under 5000 ms to count as a repeat. A
        // repeat does not update the stored time, so the window runs from the last accepted call.
        // For example, calls at t=0 s (accepted), t=3 s (repeat) and t=5.5 s (accepted) use window
        // starts of 0 and 5.5 s.
        if (0 < elapsedRealtime && elapsedRealtime < 5000) {
            return true;
        } else {
            lastDebounceMillis = now;
            return false;
        }
    }

    /**
     * 是否为特别快速点击
     */
    public static boolean isRepeatWithin1s() {
        long now = System.currentTimeMillis();
        long elapsedRealtime = now - lastClickMillis;
        // The bounds include 0 and 1000 ms. A clock that moved backwards gives a negative value,
        // which is accepted and resets the stored time.
        if (elapsedRealtime >= 0 && elapsedRealtime <= 1000) {
            return true;
        } else {
            lastClickMillis = now;
            return false;
        }
    }

    /**
     * 是否为1毫秒快速点击
     */
    public static boolean isRepeatWithin1ms() {
        long now = System.currentTimeMillis();
        long elapsedRealtime = now - lastClickMillis;
        // The window here is only 0 to 1 ms, but it reuses lastClickMillis, so a call accepted
        // here also starts the 1000 ms window of isRepeatWithin1s.
        if (elapsedRealtime >= 0 && elapsedRealtime <= 1) {
            return true;
        } else {
            lastClickMillis = now;
            return false;
        }
    }

    /**
     * 获取设备imei
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            // Uses the context it is given rather than the application context used by
            // getTelephonyManager.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int sysVer = Build.VERSION.SDK_INT;// 系统版本
            if (sysVer >= Build.VERSION_CODES.M) {
                int permission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return "";
                } else {
                    if (sysVer >= Build.VERSION_CODES.Q) {
                        // On Q and later this is the id read from file by cacheDnaFromFile, not a
                        // hardware ID; "" when there is no such file.
                        return cacheDnaFromFile();
                    } else if (sysVer >= Build.VERSION_CODES.O) {
                        // API 26 to 28 read getImei. API 23 to 25 and anything below 23 fall back
                        // to getDeviceId, and below 23 no permission check is made.
                        return tm.getImei();
                    } else {
                        return tm.getDeviceId();
                    }
                }
            } else {
                return tm.getDeviceId();
            }

        } catch (Exception e) {
            // Any failure, such as a SecurityException or a null manager, is logged and ends at
            // the "" below.
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 获取设备userAgent
     */
    public static String getUserAgent(Context context) {
        String userAgent = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, the default user agent is read without building a WebView. Older
                // versions create a throwaway WebView to read it.
                userAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                userAgent = new WebView(context).getSettings().getUserAgentString();
            }
        } catch (Exception e) {
        }
        // Stays "" when either branch throws.
        return userAgent;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Nothing is caught here, so a failing resolver lookup reaches the caller.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }

    /**
     * 获取网络类型
     */
    public static String getNetworkType(Context context) {
        String localName = "";
        try {
            ConnectivityManager localConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
            // A null active network and a network that is not CONNECTED both give "".
            if (localNetworkInfo == null) {
                return localName;
            }

            if (localNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
                return localName;
            }
            // Gives "wifi" for Wi-Fi. For other types it gives NetworkInfo.getExtraInfo as is,
            // which can be null.
            return localNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI ? localNetworkInfo.getExtraInfo() : "wifi";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 移除Handler任务
     */
    public static void removeHandlerMessages(Handler mHandler, int whatMessage) {
        // A null handler is ignored, so this can run during teardown without a check by the
        // caller.
        if (mHandler != null) {
            mHandler.removeMessages(whatMessage);
        }

    }

    /**
     * 从Handler中延迟发送消息
     */
    public static void sendDelayedMessage(Handler mHandler, int whatMessage) {

        if (mHandler != null) {
            // Fixed 800 ms delay. A null handler makes this a no-op.
            mHandler.sendEmptyMessageDelayed(whatMessage, 800L);
        }
    }

    /**
     * 获取次日指定整点的时间戳
     *
     * @param hour 时
     */
    public static Long getTimeMillisAtHour(int hour) {
        Calendar calendar = Calendar.getInstance();
        // Moves to tomorrow first, then sets the hour and clears minutes, seconds and millis, in
        // local time. For example, hour 9 gives 09:00:00.000 tomorrow. The default Calendar is
        // lenient, so hour 25 rolls over to 01:00 on the day after tomorrow.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 格式化日期和时间
     */
    public static String formatRelativeDate(long data, boolean includeTime) {
        String type = "";
        Date beginTime = new Date(data);
        // Pattern "yyyy" gives the year and "D" the day of the year (1..366), for both the given
        // time and now.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // 日期年
        int yearDate = Integer.valueOf(sdf.format(beginTime));

        sdf = new SimpleDateFormat("D");
        // 日期天
        int dayDate = Integer.valueOf(sdf.format(beginTime));

        // 当前时间
        Date curDate = new Date(System.currentTimeMillis());
        sdf = new SimpleDateFormat("yyyy");
        // 年
        int year = Integer.valueOf(sdf.format(curDate));

        sdf = new SimpleDateFormat("D");
        // 天
        int day = Integer.valueOf(sdf.format(curDate));

        // Covers the year boundary: when today is day 1 and the date is the last day of the
        // previous year (day 366 in a leap year, 365 otherwise), the date counts as yesterday
        // ("Y").
        if (year - yearDate == 1) {
            if (day == 1) {
                boolean isLeap = (yearDate % 400 == 0) || (yearDate % 4 == 0 && yearDate % 100 != 0); // 闰年
                int yearDate_end = isLeap ? 366 : 365;
                if (dayDate == yearDate_end) {
                    type = "Y";
                }
            }
        } else if (year == yearDate) {// 同一年
            // In the same year: a one-day gap gives "Y", zero gives "T", and two or more days
            // gives "YA". Future dates and dates in earlier years, other than the boundary case
            // above, leave type empty.
            if (day - dayDate == 1) {
                type = "Y";
            }
            if (day - dayDate == 0) {
                type = "T";
            }
            if (day - dayDate > 1) {
                type = "YA";
            }

        }
        SimpleDateFormat timeFormat;
        // With time: no label gives the full "yyyy-MM-dd HH:mm", otherwise the label plus the
        // time. For example, day 99 seen on day 100 gives "Y 14:30". Without time the label alone
        // is returned, or "" when there is none.
        if (includeTime) {
            if (TextUtils.isEmpty(type)) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                return sdf.format(beginTime);
            } else {
                timeFormat = new SimpleDateFormat("HH:mm");
                return type + " " + timeFormat.format(beginTime);
            }
        } else {
            if (TextUtils.isEmpty(type))
                return "";
        }
        return type;
    }

    /**
     * 日期转换时间戳(单位:秒)
     */
    public static String toTimestampSeconds(String startTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dtValue = "";
        // "" stands for now. Any other text, including null, is parsed, and a failure prints a
        // message and leaves the result "".
        if (!"".equals(startTime)) {
            try {
                // Seconds come from truncating integer division of the parsed local-time millis.
                dtValue = String.valueOf(formatter.parse(startTime).getTime() / 1000);
            } catch (Exception ex) {
                System.out.println("参数为空！");
            }
        } else {
            dtValue = String.valueOf(System.currentTimeMillis() / 1000);
        }
        return dtValue;
    }

    /**
     * 时间戳毫秒格式化
     */
    public static String formatDateTime(long timeMillis) {
        // Formats in the device's default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//初始化Formatter的转换格式。
        Date date = new Date(timeMillis);
        return formatter.format(date);
    }

    // 计算数字各位之和
    public static int sumDigits(String num) {
        int sum = 0;
        for (int i = 0; i < num.length(); i++) {
            // Each character is parsed on its own, so "123" gives 6. A non-digit or a null string
            // throws to the caller.
            sum += Integer.parseInt(num.substring(i, i + 1));
        }
        return sum;
    }

    /**
     * ID校验
     */
    public static boolean isValidIdNumber(String id) {
        boolean isNext;
        // Exactly 14 characters pass with no check digit. Length 15 or more passes only when the
        // 15th character equals the check digit of the first 14. An empty string fails, and null
        // throws.
        if (!id.equals("")) {
            if (id.length() == 14) {
                isNext = true;
            } else {
                if (id.length() >= 15 && hasValidCheckDigit(id)) {
                    isNext = true;
                } else {
                    isNext = false;
                }
            }
        } else {
            isNext = false;
        }
        return isNext;
    }

    private static boolean hasValidCheckDigit(String id) {
        String before = id.substring(0, 14);
        // Only index 14 is compared, so any characters after the 15th are ignored.
        String after = id.substring(14, 15);
        String check = computeCheckDigit(before);
        return after.equals(check);
    }

    // 计算校验位
    public static String computeCheckDigit(String number) {
        try {
            // Only 14-character input is handled, and other lengths give "". A non-digit character
            // makes parseInt throw, which the catch turns into "".
            if (number.length() == 14) {
                // 计算偶数位字符之和
                char[] chars = number.toCharArray();
                int sum = 0;
                for (int i = 0; i < chars.length; i++) {
                    int firstDigit = Integer.parseInt(String.valueOf(chars[i]));
                    // Reads the characters in pairs. The even-index digit is added as is; the
                    // odd-index digit is doubled, and 9 is taken off when the double reaches 10 or
                    // more. Pre-incrementing i means each pass uses two characters, which works
                    // because the length is always 14.
                    int secondDigit = Integer.parseInt(String.valueOf(chars[++i]));
                    int m = secondDigit * 2;
                    if (m >= 10) {
                        m -= 9;
                    }
                    sum += firstDigit + m;
                }
                // The check digit is what brings the sum up to a multiple of 10. For example,
                // "12345678901234" gives pair totals 5, 11, 8, 14, 9, 5 and 11, for a sum of 63,
                // so the digit is 10 - 3 = 7.
                return (sum % 10 == 0 ? 0 : 10 - sum % 10) + "";
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 校验ID校验位
     *
     * @param id ID号
     */
    public static boolean isCheckDigitMatch(String id) {
        if (id.contains(" ")) {
            id.replaceAll(" ", "");
        }

        // Gives true only when the text from appendCheckDigit contains a space, the part after the
        // first space parses as an int, and that int equals the last character of the part before
        // it. appendCheckDigit adds no space itself, so any space must come from id.
        if (appendCheckDigit(id).contains(" ")) {
            try {
                String[] splits = appendCheckDigit(id).split(" ");
                int length = splits[0].toCharArray().length;
                int i = Integer.parseInt(splits[1]);
                String substring = String.valueOf(splits[0].toCharArray()[length - 1]);
                int last = Integer.parseInt(substring);
                if (i == last) {
                    return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }

            return false;
        }
        return false;
    }

    /**
     * 补充ID校验位
     *
     * @param id 长度为14或16
     */
    public static String appendCheckDigit(String id) {
        int length = id.length();
        // A 14-character id gets its check digit appended, giving 15 characters. A 16-character id
        // gets the digit of its first 14 appended, giving 17. Any other length comes back
        // unchanged.
        if (length == 14 || length == 16) {
            String checkDigit = "";
            if (length == 14) {
                checkDigit = id + calculateCheckDigit(id);
            }
            if (length == 16) {// 提取前14位
                checkDigit = id + calculateCheckDigit(id.substring(0, 14));
            }
            return checkDigit;
        }
        return id;
    }

    /**
     * Same pairwise sum as computeCheckDigit, but nothing is caught, so a non-digit character
     * throws NumberFormatException to the caller.
     */
    private static String calculateCheckDigit(String number) {
        if (number.length() == 14) {
            // 计算偶数位字符之和
            char[] chars = number.toCharArray();
            int sum = 0;
            for (int i = 0; i < chars.length; i++) {
                int firstDigit = Integer.parseInt(String.valueOf(chars[i]));
                int secondDigit = Integer.parseInt(String.valueOf(chars[++i]));
                int m = secondDigit * 2;
                if (m >= 10) {
                    m -= 9;
                }
                sum += firstDigit + m;
            }
            return (sum % 10 == 0 ? 0 : 10 - sum % 10) + "";
        } else {
            return "";
        }
    }

    /**
     * 判断value是否为空的值(null值,长度0,0)
     */
    public static boolean isEmptyValue(Object value) {

        // Empty means null, a zero-length CharSequence or array, an empty Collection or Map, or
        // one of the Android sparse containers with size 0. Any other object, including the number
        // 0, is not empty.
        if (null == value) {
            return true;
        } else if (value instanceof CharSequence && value.toString().length() == 0) {
            return true;
        } else if (value.getClass().isArray() && Array.getLength(value) == 0) {
            return true;
        } else if (value instanceof Collection && ((Collection) value).isEmpty()) {
            return true;
        } else if (value instanceof Map && ((Map) value).isEmpty()) {
            return true;
        } else if (value instanceof SparseArray && ((SparseArray) value).size() == 0) {
            return true;
        } else if (value instanceof SparseBooleanArray && ((SparseBooleanArray) value).size() == 0) {
            return true;
        } else if (value instanceof SparseIntArray && ((SparseIntArray) value).size() == 0) {
            return true;
        }
        // These sparse classes are gated by API level before the instanceof checks are made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && value instanceof SparseLongArray
                && ((SparseLongArray) value).size() == 0) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && value instanceof LongSparseArray
                && ((LongSparseArray) value).size() == 0) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && value instanceof LongSparseArray
                && ((LongSparseArray) value).size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 依次从系统设置、私有目录、文件中读取设备标识
     */
    private static String getStoredDeviceId(Context context) {
        // Sources are tried in order: system settings, then private SharedPreferences, then the
        // external file. The first non-null value wins, even an empty one, and "" is returned when
        // all three are null.
        String deviceId;
        deviceId = readDnaFromSettings(context);
        if (deviceId != null) return deviceId;
        deviceId = readDnaFromPrefs(context);
        if (deviceId != null) return deviceId;
        deviceId = readDnaFromFile(context);
        if (deviceId != null) return deviceId;
        return "";
    }


    /**
     * 从私有目录读取
     */
    private static String readDnaFromPrefs(Context context) {
        String packageName = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(packageName + "_dna", Context.MODE_PRIVATE);
        // "NA" is the default for a missing key and is turned into null, so a stored value of
        // exactly "NA" also counts as missing.
        String result = prefs.getString("ZHVzY2Lk", "NA");
        if (result.equals("NA")) return null;
        return result;
    }

    /**
     * 从文件中读取第一行
     */
    private static String readDnaFromFile(Context context) {
        String device_key = null;
        String path = "/sdcard/Android/ZHVzY2Lk";
        try {
            File esn = new File(path);
            // A directory, a missing file or a read error all give null. Otherwise only the first
            // line is returned, which is null for an empty file.
            if (esn.isDirectory()) {
                return null;
            } else if (esn.isFile() == true) {
                InputStream instream = new FileInputStream(esn);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                device_key = buffreader.readLine();
                instream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device_key;
    }

    /**
     * 从系统内里读
     */
    private static String readDnaFromSettings(Context context) {
        // Gives null when the key is not in Settings.System, which sends getStoredDeviceId on to
        // the next source.
        return Settings.System.getString(context.getContentResolver(), "ZHVzY2Lk");
    }

    /**
     * 缓存设备的唯一标识
     */
    private static String cacheDnaFromFile() {
        String device_key = "";
        String path = "/sdcard/Android/ZHVzY2Lk";
        try {
            File esn = new File(path);
            // Reads every line into one string joined by "\n". Read errors are swallowed, so
            // whatever was read so far is kept.
            if (!esn.isDirectory() && esn.isFile()) {

                InputStream instream = new FileInputStream(esn);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;

                while ((line = buffreader.readLine()) != null) {
                    device_key += line + "\n";
                }
                instream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // Keeps the first line only. With no file the string is "", and splitting it gives [""],
        // so the result is "".
        device_key = device_key.split("\n")[0];
        // The value is stored in the static cache and returned in the same step.
        return DeviceUtils.cachedDnaFromFile = device_key;
    }

    /**
     * 生成指定范围内的随机浮点数
     *
     * @param min 最小值
     * @param max 最大值
     * @return 生成的随机数
     */
    public static float randomFloat(float min, float max) {
        Random random = new Random();
        // nextFloat is in [0, 1), so the result is in [min, max). For example, min 2, max 5 and a
        // draw of 0.5 give 3.5.
        return min + (max - min) * random.nextFloat();
    }

    /**
     * 生成指定范围内的带小数点的随机浮点数
     *
     * @param min      最小值
     * @param max      最大值
     * @param decimals 小数点位数
     * @return 生成的随机数
     */
    public static float randomFloatInRange(float min, float max, int decimals) {
        double randomRange = min + Math.random() * (max - min);
        BigDecimal decimalValue = new BigDecimal(randomRange);
        // HALF_UP rounding can round the result up to max, e.g. 1.9996 with 3
        // decimals gives 2.0. new BigDecimal(double) keeps the exact binary value before rounding.
        decimalValue = decimalValue.setScale(decimals, RoundingMode.HALF_UP);
        // The rounded decimal goes through its string form to reach a float, so a value such as
        // 3.14 with 2 decimals is stored as the nearest float.
        return Float.parseFloat(decimalValue.toString());
    }


    public static float intToFloat(int value) {
        // Converts the exact int via its decimal string. Values above 2^24 lose precision in
        // float; for example, 16777217 gives 16777216.
        BigDecimal decimalValue = new BigDecimal(value);
        return Float.parseFloat(decimalValue.toString());
    }

    // 定义正则表达式Pattern
    private static final Pattern sequenceRangePattern = Pattern.compile("^([1-9]|1[0-4]|14)$");
    /**
     * \d{0,0} matches nothing, so only the single digits 1 to 4 match. The regex in
     * sequenceRangePattern allows 1 to 9 and 10 to 14, and a leading zero such as "01" is
     * rejected.
     */
    private static final Pattern shortRangePattern = Pattern.compile("^[1-4]\\d{0,0}$");

    /**
     * 判断是否为1-14（含14）的序列号
     */
    public static boolean isInRange1To14(String sequenceText) {
        // The empty and digits-only checks come first, so null, "" and signed or spaced text fail
        // before the regex runs.
        if (TextUtils.isEmpty(sequenceText) || !TextUtils.isDigitsOnly(sequenceText)) {
            return false;
        }
        Matcher matcher = sequenceRangePattern.matcher(sequenceText);
        return matcher.matches();
    }

    /**
     * 判断是否为1-4（含4）的数字
     */
    public static boolean isInRange1To4(String sequenceText) {
        if (TextUtils.isEmpty(sequenceText) || !TextUtils.isDigitsOnly(sequenceText)) {
            return false;
        }
        Matcher matcher = shortRangePattern.matcher(sequenceText);
        return matcher.matches();
    }

    /**
     * 深度Copy 【引用新的内存地址】
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deepCopyList(List<T> src) {
        ByteArrayInputStream byteInputStream = null;
        ObjectInputStream inputStream = null;
        try {
            // Deep copy by Java serialization: the list and every element must be Serializable. A
            // NotSerializableException is an IOException, so it leads to the null below.
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream outputStream = new ObjectOutputStream(byteOutputStream);
            outputStream.writeObject(src);
            byteInputStream = new ByteArrayInputStream(byteOutputStream.toByteArray());
            inputStream = new ObjectInputStream(byteInputStream);
            // The cast is unchecked; the copy holds the deserialized objects, not the originals.
            return (List<T>) inputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 正则表达式获取第N次出现的坐标位置
     **/
    public static int findNthMatchEnd(String content, String pattern, Integer n) {
        Pattern patterns = Pattern.compile(pattern);
        Matcher matchers = patterns.matcher(content);
        int number = 0;
        // Stops at the nth match, and end() gives the index just past it. For example, content
        // "a,b,c", pattern "," and n 2 give 4. With fewer than n matches, find() has failed by the
        // time the loop ends, so end() throws IllegalStateException. A null n throws on unboxing.
        while (matchers.find()) {
            number++;
            if (number == n){
                break;
            }
        }
        return matchers.end();
    }

    //计算占比并保留3位小数
    public static String formatRatio(int size, int second) {
        // Float division, so second 0 gives Infinity or NaN instead of an exception. DecimalFormat
        // keeps three places with its default HALF_EVEN rounding; for example, 2 and 3 give
        // "0.667".
        float ratio = (float) size / second;
        DecimalFormat df = new DecimalFormat("0.000");
        return df.format(ratio);
    }

    public static boolean isDeviceSecure(Context context) {
        // From API 16 the keyguard reports whether a PIN, pattern or password is set. Older
        // versions fall back to reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //Android 4.1 and above
            KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            assert kgMgr != null;
            return kgMgr.isKeyguardSecure();
        }
        return isSecureByReflection(context);
    }

    private static boolean isSecureByReflection(Context context) {
        boolean ret = false;
        try {
            // Looks up the internal class and calls its isSecure() method by reflection. Any
            // failure, such as a missing class or method, leaves the result false.
            Class<?> machine = Class.forName("com.android.internal.widget.LockPatternUtils");
            Constructor<?> constructor = machine.getConstructor(Context.class);

            Context appContext = context.getApplicationContext();
            Object lpuInstance = constructor.newInstance(appContext);

            Method method = machine.getMethod("isSecure");
            Boolean result = (Boolean) method.invoke(lpuInstance);
            if (result != null && result) {
                ret = true;
            }
        } catch (Exception e) {
            //Ignored
        }
        return ret;
    }

    private static int getLockPatternAutolock(Context context) {
        // -1 means the setting was not found. Otherwise the stored integer is returned as is.
        int ret = -1;
        try {
            ret = Settings.System.getInt(context.getContentResolver(),
                    "lock_pattern_autolock");
        } catch (Settings.SettingNotFoundException e) {
            //Ignored
        }
        return ret;
    }

}
