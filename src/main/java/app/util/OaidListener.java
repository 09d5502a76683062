/*
 * Requests the device OAID through MdidSdkHelper and reports on two paths: requestOaid immediately
 * passes a result code, description and elapsed milliseconds to an InitResultCallback. The SDK
 * later calls OnSupport on this same listener, which forwards a non-empty OAID to the OaidCallback
 * given at construction.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OaidListener implements IIdentifierListener {

    /**
     * May be null, in which case OnSupport reads the OAID but delivers nothing.
     */
    private OaidCallback callback;

    public OaidListener(OaidCallback callback) {
        this.callback = callback;
    }

    private int initSdk(Context context) {
        // Passes this instance as the listener, so SDK results arrive in OnSupport.
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    /**
     * @param resultCallback 结果码、描述、耗时
     */
    public void requestOaid(Context context, InitResultCallback resultCallback) {
        // With no resultCallback the SDK is never initialised by this call.
        if (resultCallback == null) {
            return;
        }
        try {
            long time = System.currentTimeMillis();
            int code = initSdk(context);
            // Measures only the synchronous InitSdk call, not the later OnSupport delivery.
            time = System.currentTimeMillis() - time;
            int resultCode = code;
            String resultDesc;
            // Five recognised codes pass through unchanged with a fixed description, e.g. 1008612
            // stays 1008612.
            if (resultCode == 1008612) {
                resultDesc = "不支持的设备";
                code = 1008612;
            } else if (resultCode == 1008613) {
                resultDesc = "加载配置文件出错";
                code = 1008613;
            } else if (resultCode == 1008611) {
                resultDesc = "不支持的设备厂商";
                code = 1008611;
            } else if (resultCode == 1008614) {
                resultDesc = "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程";
                code = 1008614;
            } else if (resultCode == 1008615) {
                resultDesc = "反射调用出错";
                code = 1008615;
            } else {
                // Any other return value is reported as code 0.
                resultDesc = "获取OAID：获取成功";
                code = 0;
            }
            resultCallback.onResult(code, resultDesc, time);
            return;
        } catch (Exception e) {
            // The exception message may be null; elapsed time is reported as 0.
            resultCallback.onResult(-1, e.getMessage(), 0L);
        }
    }

    /**
     * SDK 回调：支持时读取 OAID，非空则通知回调
     *
     * @param isSupport  是否支持
     * @param idSupplier OAID 访问接口
     */
    @Override
    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
        // Either early return means no OaidCallback is ever made.
        if (idSupplier == null) {
            return;
        }
        if (!isSupport) {
            return;
        }
        try {
            String oaid = idSupplier.getOAID();
            if (callback != null && !TextUtils.isEmpty(oaid)) {
                callback.onOaid(oaid);
            }
        } catch (Exception e) {
            // Exceptions from getOAID or onOaid are printed and swallowed.
            e.printStackTrace();
        }
    }

    /**
     * OAID结果回调
     */
    public interface OaidCallback {

        /**
         * 终端OAID回调
         *
         * @param oaid 终端OAID
         */
        void onOaid(@NonNull String oaid);

    }

    public interface InitResultCallback {

        /**
         * 获取OAID结果回调
         *
         * @param code       结果码
         * @param resultDesc 描述
         * @param timeUsed   耗时 ms
         */
        void onResult(int code, String resultDesc, long timeUsed);
    }
}
