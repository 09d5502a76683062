/*
 * Tests device identification helpers under Robolectric. DeviceIdUtils builds an MD5-based device
 * id and caches it in one of two stores chosen by its boolean argument. DeviceInfoUtils derives a
 * UUID from ANDROID_ID and build info and keeps it in the "device_uuid" preferences. OaidListener
 * reports an OAID through a consumer and a result callback, and DeviceUtils reads telephony and
 * connectivity state. Settings, permissions, telephony and network state are set through
 * Robolectric shadows before each call. Callback output is collected in lists so assertions can
 * index into it.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Device identity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<String> oaids = new ArrayList<>();
    /**
     * The result callback appends three entries per call, in the order code, description, time, so
     * the second reported call's entries start at index 3.
     */
    private final List<Object> results = new ArrayList<>();

    private void setAndroidId(String id) {
        // Writes ANDROID_ID through the shadowed secure settings; the error test passes null to
        // model a device without one.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private void requestOaid(Context context) {
        // List.of rejects null elements, so this callback relies on the code, description and time
        // all being non-null.
        new OaidListener(oaids::add).requestOaid(context, (code, desc, time) -> results.addAll(List.of(code, desc, time)));
    }

    @Test
    public void deviceIdIsStableAndOaidArrivesFromTheIdentifierService() {
        String first = DeviceIdUtils.getDeviceId(ctx, false);
        // With no stored id the result is 32 lowercase hex digits, the length of an MD5 in hex,
        // and repeated calls and the cache must all give that same value.
        assertTrue(first, first.matches("[0-9a-f]{32}"));
        assertEquals(first, DeviceIdUtils.getDeviceId(ctx, false));
        assertEquals(first, DeviceIdUtils.readCachedId(ctx, false));

        setAndroidId("a1b2c3d4e5f60718");
        requestOaid(ctx);
        // Requesting twice must report success in the first triple and deliver the same OAID both
        // times.
        requestOaid(ctx);
        assertEquals(List.of(0, "获取OAID：获取成功"), results.subList(0, 2));
        UUID.fromString(oaids.get(0));
        // Comparing with a two-element list proves the consumer ran exactly once per request.
        assertEquals(List.of(oaids.get(0), oaids.get(0)), oaids);
    }

    @Test
    public void deviceIdRulesAndCache() throws Exception {
        // IMEI ("" without READ_PHONE_STATE) plus the MAC (wlan0, else by IPv4 address) without colons
        String raw = DeviceIdUtils.getMacAddress(ctx);
        String wlan0 = DeviceInfoUtils.getWlan0MacAddress();
        assertEquals(wlan0.isEmpty() ? DeviceInfoUtils.getMacByInetAddress() : wlan0, raw);
        // With the IMEI empty, only the colon-free MAC is hashed; for example "AA:BB" would be
        // hashed as "AABB".
        assertEquals(DeviceIdUtils.md5(raw.replace(":", ""), false), DeviceIdUtils.getDeviceId(ctx, true));
        // Uppercase hex pairs joined by colons, or the empty string, since the whole group is
        // optional.
        String mac = "([0-9A-F]{2}(:[0-9A-F]{2})*)?";
        assertTrue(raw.matches(mac) && DeviceInfoUtils.getEth1MacAddress().matches(mac));
        assertEquals("02:00:00:00:00:00", DeviceInfoUtils.getWifiMacAddress(ctx));

        // a stored id wins; the two cache files are separate
        DeviceIdUtils.saveCachedId("stored-id", ctx, true);
        assertEquals("stored-id", DeviceIdUtils.getDeviceId(ctx, true));
        // The false variant reads its own cache, so the id stored for true must not leak into it.
        assertNotEquals("stored-id", DeviceIdUtils.getDeviceId(ctx, false));

        // The boolean picks the case: true gives uppercase hex, false lowercase.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DeviceIdUtils.md5("abc", true));
        // Each byte becomes two digits and negative bytes are taken unsigned, so 0, -1 and 10 give
        // 00, ff and 0a.
        assertEquals("00ff0a", DeviceIdUtils.bytesToHex(new byte[]{0, -1, 10}, false));
        // A null input yields an empty string rather than an exception.
        assertEquals("", DeviceIdUtils.md5(null, false));
    }

    @Test
    public void uuidAndAndroidId() {
        setAndroidId("0123456789abcdef");
        assertEquals("0123456789abcdef", DeviceInfoUtils.getAndroidId(ctx));
        assertEquals("0123456789abcdef", DeviceUtils.getAndroidId(ctx));
        String uuid = DeviceInfoUtils.getDeviceUuid(ctx);
        // The expected UUID puts the ANDROID_ID's hash code in the high 64 bits and the build
        // info's hash code in the low 64 bits, both ints widened to long.
        assertEquals(new UUID("0123456789abcdef".hashCode(), DeviceInfoUtils.getBuildInfo().hashCode()).toString(), uuid);
        setAndroidId("ffffffffffffffff");
        // The first value is read back from preferences, so a changed ANDROID_ID has no effect.
        assertEquals("stored once, kept", uuid, DeviceInfoUtils.getDeviceUuid(ctx));

        // the emulator's well-known ANDROID_ID is replaced by a random one
        ctx.getSharedPreferences("device_uuid", Context.MODE_PRIVATE).edit().clear().commit();
        setAndroidId("9774d56d682e549c");
        UUID random = UUID.fromString(DeviceInfoUtils.getDeviceUuid(ctx));
        // Only the high half is replaced at random; the low half still comes from the build info
        // hash.
        assertNotEquals((long) "9774d56d682e549c".hashCode(), random.getMostSignificantBits());
        assertEquals((long) DeviceInfoUtils.getBuildInfo().hashCode(), random.getLeastSignificantBits());
    }

    @Test
    public void oaidErrorPaths() {
        setAndroidId(null);
        requestOaid(ctx);
        // Without ANDROID_ID the callback gets an error code and message, and no OAID is
        // delivered.
        assertEquals("no ANDROID_ID", List.of(1008612, "不支持的设备"), results.subList(0, 2));
        setAndroidId("a1b2c3d4e5f60718");
        // A null result callback must be tolerated; it adds nothing to results, so the next call's
        // triple starts at index 3.
        new OaidListener(oaids::add).requestOaid(ctx, null);
        // A ContextWrapper with no base context makes the request fail inside; the callback then
        // reports code -1 and time 0L.
        requestOaid(new ContextWrapper(null));
        assertEquals("a thrown exception", List.of(-1, 0L), List.of(results.get(3), results.get(5)));
        // No error path may hand an OAID to the consumer.
        assertTrue(oaids.isEmpty());
    }

    @Test
    public void telephonyNetworkTypeAndUserAgent() {
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager stm = shadowOf(tm);
        stm.setSubscriberId("460001234567890");
        stm.setSimSerialNumber("89860012345678901234");
        stm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Without READ_PHONE_STATE all three reads return empty strings, so their concatenation is
        // empty.
        assertEquals("no READ_PHONE_STATE", "", DeviceUtils.getImsi(ctx) + DeviceUtils.getSimSerialNumber(ctx) + DeviceUtils.getImei(ctx));
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("460001234567890", DeviceUtils.getImsi(ctx));
        assertEquals("89860012345678901234", DeviceUtils.getSimSerialNumber(ctx));
        assertEquals("Q and later: the id read from file, no file here", "", DeviceUtils.getImei(ctx));
        assertEquals(TelephonyManager.SIM_STATE_ABSENT, DeviceUtils.getSimState(ctx));

        ShadowConnectivityManager scm = shadowOf(ctx.getSystemService(ConnectivityManager.class));
        // Only a connected Wi-Fi network gives "wifi"; a connected mobile network gives the
        // network's extra info, null here because none was supplied; a disconnected or absent
        // network gives "".
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        assertEquals("wifi", DeviceUtils.getNetworkType(ctx));
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, State.CONNECTED));
        assertNull("mobile: the extra info", DeviceUtils.getNetworkType(ctx));
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED));
        assertEquals("", DeviceUtils.getNetworkType(ctx));
        scm.setActiveNetworkInfo(null);
        assertEquals("", DeviceUtils.getNetworkType(ctx));

        // Only the prefix is fixed, since the rest of the user agent depends on the runtime.
        assertTrue(DeviceUtils.getUserAgent(ctx).startsWith("Mozilla/5.0"));
    }
}
