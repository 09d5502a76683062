/*
 * Collects device identifiers and build details: MAC addresses read through WifiManager or Java's
 * NetworkInterface, the Android ID, a Build summary, and a persistent UUID. The
 * NetworkInterface-based readers format addresses as colon-separated uppercase hex pairs and give
 * an empty string when none is found, though getWlan0MacAddress lets SocketException escape.
 * getDeviceUuid reuses a UUID kept in private SharedPreferences, and otherwise derives one from
 * the Android ID and getBuildInfo and stores it.
 */
package app.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;

public class DeviceInfoUtils {

    /**
     * Uses the passed context directly rather than the application context, and returns whatever
     * WifiInfo reports.
     */
    public static String getWifiMacAddress (Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getMacAddress();
    }

    /**
     * wlan0网络接口的MAC地址,一行写一个
     *
     * @return MAC地址字符串
     * @throws SocketException
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String getWlan0MacAddress() throws SocketException {
        StringBuilder builder = new StringBuilder();
        for (Enumeration<NetworkInterface> nis = NetworkInterface
                 .getNetworkInterfaces(); nis.hasMoreElements(); ) {
             NetworkInterface ni = nis.nextElement();
             // Every interface named wlan0 is included, each address on its own line.
             if ("wlan0".equals(ni.getName())) {
                 byte[] macBytes = ni.getHardwareAddress();
                 if (macBytes != null && macBytes.length > 0) {
                     StringBuilder mac = new StringBuilder();
                     for (byte b : macBytes) {
                         // For a Byte, %02X prints the unsigned two-digit value, e.g. -1 as FF and
                         // 10 as 0A; each pair gets a trailing colon.
                         mac.append(String.format("%02X:", b));
                     }

                     if (mac.length() > 0) {
                         // Drops the last colon, so bytes 0A and FF give 0A:FF.
                         mac.deleteCharAt(mac.length() - 1);
                     }
                     builder.append(mac).append("\n");
                 }
             }
        }
        if (builder.length() > 0) {
            // Removes the final line break, so a single match returns just the address.
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public static String getEth1MacAddress() {

        String strMac = "";
        StringBuffer buf = new StringBuffer();
        NetworkInterface networkInterface;
        try {
            // eth1 is preferred and wlan0 is the fallback; an empty string means neither exists or
            // the one found has no hardware address.
            networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "";
            }
            byte[] addr = networkInterface.getHardwareAddress();
            if (addr == null) {
                return "";
            }
            for (byte b : addr) {
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            strMac = buf.toString();
        } catch (SocketException e) {
            // On SocketException strMac stays empty.
            e.printStackTrace();
        }
        return strMac;

    }

    /**
     * 通过本机IPv4地址所在的网络接口获取MAC地址
     * @return String
     */
    public static String getMacByInetAddress() {

        try {
            InetAddress inetAddress = getLocalInetAddress();
            // A null address from getLocalInetAddress, a null interface or a null hardware address
            // throws here and ends in the catch, which returns an empty string.
            byte[] mac = NetworkInterface.getByInetAddress(inetAddress)
                    .getHardwareAddress();

            StringBuffer buffer = new StringBuffer();
            String str = "";
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                str = Integer.toHexString(mac[i] & 0xFF);
                // Adding the int 0 to the string concatenates, padding one digit, e.g. 0x0A gives
                // a and then 0a.
                buffer.append(str.length() == 1 ? 0 + str : str);
            }
            // Uppercasing gives the same format as the other readers, e.g. 0a:ff becomes 0A:FF.
            return buffer.toString().toUpperCase();
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * 获取本机第一个非回环的IPv4地址
     *
     * @return InetAddress
     */
    private static InetAddress getLocalInetAddress() {
        InetAddress inetAddress = null;
        try {
            Enumeration<NetworkInterface> networkList = NetworkInterface
                    .getNetworkInterfaces();
            while (networkList.hasMoreElements()) {
                NetworkInterface netInterface = networkList.nextElement();
                Enumeration<InetAddress> inetAddressList = netInterface
                        .getInetAddresses();
                while (inetAddressList.hasMoreElements()) {
                    inetAddress = inetAddressList.nextElement();
                    // A host address without a colon is taken as IPv4, since IPv6 text always
                    // contains colons.
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress.getHostAddress().indexOf(":") == -1) {
                        return inetAddress;
                    }
                    inetAddress = null;
                }
                if (inetAddress != null)
                    break;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Null when no interface has a qualifying address or when the interface list cannot be
        // read.
        return inetAddress;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBuildInfo() {
        StringBuffer sb = new StringBuffer();
        // Joins five Build fields with slashes, e.g. brand/product/device/id/incremental;
        // generateUuid hashes this string.
        sb.append(Build.BRAND)
                .append("/")
                .append(Build.PRODUCT)
                .append("/")
                .append(Build.DEVICE)
                .append("/")
                .append(Build.ID)
                .append("/")
                .append(Build.VERSION.INCREMENTAL);

        return sb.toString();
    }

    public static String getDeviceUuid(Context context) {
        String uuid = loadUuid(context);
        // A missing or empty stored value triggers generation, so the UUID stays fixed until the
        // app's preferences are cleared.
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateUuid(context);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            saveUuid(context, uuid);
        }
        return uuid;
    }

    private static String generateUuid(Context context) {
        String androidId = getAndroidId(context);
        // ANDROID_ID 为空或为 9774d56d682e549c 时改用随机生成的值
        if (androidId == null || "9774d56d682e549c".equals(androidId)) {
            Random tmpId = new Random();
            StringBuilder sb = new StringBuilder();
            // Three random ints in hex form the replacement value; each part is 1 to 8 characters,
            // so its length varies.
            sb.append(Integer.toHexString(tmpId.nextInt()));
            sb.append(Integer.toHexString(tmpId.nextInt()));
            sb.append(Integer.toHexString(tmpId.nextInt()));
            androidId = sb.toString();

        }
        // Both int hash codes are widened to long for the UUID's high and low halves. The same
        // Android ID and build string always give the same UUID, while the random path gives a new
        // one on each generation.
        UUID deviceUuid = new UUID(androidId.hashCode(), getBuildInfo().hashCode());
        return deviceUuid.toString();
    }

    private static void saveUuid(Context context, String uuid) {
        // The private preferences file device_uuid with key uuid is shared by loadUuid and
        // saveUuid.
        SharedPreferences preferences = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
        preferences
                .edit()
                .putString("uuid", uuid)
                .apply();
    }

    private static String loadUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
        return preferences.getString("uuid", null);
    }

}
