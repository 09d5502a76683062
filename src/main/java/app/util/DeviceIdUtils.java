/*
 * Produces a hexadecimal MD5 device identifier and caches it in a file so later calls return the
 * same value. getDeviceId first tries the cache. Otherwise it hashes the IMEI from DeviceUtils
 * joined with the colon-free MAC address, falls back to a random UUID when both are empty, and
 * writes the hash back. The isSdcard flag picks the cache location in getCacheFile, so reads and
 * writes must pass the same flag to reach the same file.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.UUID;

public class DeviceIdUtils {

    /**
     * Relative path used under external storage, or under the app's files directory when external
     * storage is not mounted; CACHE_DIR_NAME is used instead when isSdcard is false.
     */
    private static final String CACHE_DIR_PATH = "aray/cache/link/devices";

    private static final String CACHE_FILE_NAME = ".DEVICESAD";

    private static final String CACHE_DIR_NAME = "devicesaD";

    public static String getDeviceId(Context context, boolean isSdcard) {

        // Any non-empty cached text is returned as is, without checking that it looks like a hash;
        // an empty file counts as no cache.
        String result = readCachedId(context, isSdcard);
        if (result != null && !"".equals(result)) {
            return result;
        }
        StringBuffer buffer = new StringBuffer();
        try {
            // Each source sits in its own try, so a failure in one still lets the other
            // contribute.
            buffer.append(DeviceUtils.getImei(context));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            // Colons are stripped, e.g. 0A:1B:2C becomes 0A1B2C; a null MAC throws here and is
            // caught, adding nothing.
            buffer.append(getMacAddress(context).replace(":", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (buffer.length() <= 0) {//都获取不到时
            // The random UUID makes the hash differ on every uncached call, so only the cache file
            // keeps the id stable.
            buffer.append(UUID.randomUUID().toString().replace("-",""));
        }
        // MD5 gives 16 bytes, so a successful result is 32 lowercase hex characters.
        result = md5(buffer.toString(), false);
        if (buffer.length() > 0) {//若手机串号为空，不保存
            saveCachedId(result, context, isSdcard);
        }
        return result;
    }

    public static String readCachedId(Context context, boolean isSdcard) {
        File cf = getCacheFile(context, isSdcard);
        FileInputStream in = null;
        StringBuffer buffer = new StringBuffer();
        try {
            in = new FileInputStream(cf);
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            Reader reader = new BufferedReader(isr);
            int ch;
            // Reads one char at a time until read returns -1 at the end of the stream.
            while ((ch = reader.read()) > -1) {
                buffer.append((char) ch);
            }

            reader.close();
            return buffer.toString();
        } catch (IOException e) {
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        String macAddress = "";
        // Before Android M the MAC comes from WifiManager; from M on it is read from the wlan0
        // network interface, then from the interface holding the first non-loopback IPv4 address.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } else {
            try {
                macAddress = DeviceInfoUtils.getWlan0MacAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // Only an empty wlan0 result, including one left by a SocketException, reaches the
            // IPv4 fallback.
            if (!TextUtils.isEmpty(macAddress)) {
                return macAddress;
            }
            macAddress = DeviceInfoUtils.getMacByInetAddress();
        }
        return macAddress;
    }

    /**
     * Overwrites the whole cache file with the id as UTF-8 text; write failures are ignored, so a
     * later uncached call simply computes the id again.
     */
    public static void saveCachedId(String id, Context context, boolean isSdcard) {
        File cf = getCacheFile(context, isSdcard);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cf);
            OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
            osw.write(id);
            osw.close();
        } catch (IOException e) {
        }
    }

    /**
     * md5转化
     *
     * @param str       需要转化的字符串
     * @param upperCase 是否是大写
     * @return 十六进制的md5字符串，失败时为空字符串
     */
    public static String md5(String str, boolean upperCase) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null str throws NullPointerException here, which is caught below, so the result
            // stays empty.
            byte[] bytes = md.digest(str.getBytes());
            result = bytesToHex(bytes, upperCase);
        } catch (Exception pException) {
            pException.printStackTrace();
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes, boolean upperCase) {
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Bytes are signed, so adding 256 maps -128..-1 onto 128..255, e.g. byte -1 becomes
            // 255 and prints ff.
            if (digital < 0) {
                digital += 256;
            }
            // Pads single-digit values so each byte takes two characters, e.g. 10 prints 0a, not
            // a.
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        if (upperCase) {
            return md5str.toString().toUpperCase();
        } else {
            return md5str.toString().toLowerCase();
        }
    }

    /**
     * Creates the chosen directory when it is missing but ignores a failed mkdirs; that failure
     * then shows up as an IOException when the file is opened.
     */
    private static File getCacheFile(Context context, boolean isSdcard) {
        File f = null;

        // With isSdcard the file goes under external storage when it is mounted, and otherwise
        // under the same relative path in the app's files directory; every branch uses
        // CACHE_FILE_NAME.
        if (isSdcard) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File fp = new File(Environment.getExternalStorageDirectory(), CACHE_DIR_PATH);
                if (!fp.exists()) {
                    fp.mkdirs();
                }
                f = new File(fp, CACHE_FILE_NAME);
            } else {
                File fp = new File(context.getFilesDir(), CACHE_DIR_PATH);
                if (!fp.exists()) {
                    fp.mkdirs();
                }
                f = new File(fp, CACHE_FILE_NAME);
            }
        } else {
            File fp = new File(context.getFilesDir() + File.separator + CACHE_DIR_NAME);
            if (!fp.exists()) {
                fp.mkdirs();
            }
            f = new File(fp, CACHE_FILE_NAME);
        }
        return f;
    }
}
