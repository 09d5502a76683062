// Stand-in for the MSA identifier SDK (com.bun.miitmdid), which no registry serves.
// It is not the vendor's code: the OAID it hands out is derived from this device's ANDROID_ID.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {

    /** Init went through; the OAID has been delivered through OnSupport. */
    public static final int INIT_OK = 0;
    /** This device has no identifier to derive an OAID from. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    private MdidSdkHelper() {
    }

    /**
     * Answers for this device: an OAID computed from its ANDROID_ID goes to
     * {@code listener.OnSupport(true, supplier)} before this returns.
     *
     * @param context  any context of the app
     * @param isDebug  ignored (the real SDK turns on its logging)
     * @param listener receives the outcome, may be null
     * @return {@link #INIT_OK}, or {@link #INIT_ERROR_DEVICE_NOSUPPORT} when there is no ANDROID_ID
     */
    public static int InitSdk(Context context, boolean isDebug, IIdentifierListener listener) {
        final String oaid = computeOaid(context);
        boolean supported = !TextUtils.isEmpty(oaid);
        if (listener != null) {
            listener.OnSupport(supported, supported ? new IdSupplier() {
                @Override
                public String getOAID() {
                    return oaid;
                }
            } : null);
        }
        return supported ? INIT_OK : INIT_ERROR_DEVICE_NOSUPPORT;
    }

    // name-based UUID of the ANDROID_ID: stable for the device, not the raw id itself
    private static String computeOaid(Context context) {
        if (context == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return null;
        }
        return UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
