/*
 * Reports the active network type as a lower-cased word, and turns the SDK's "NONE" and any
 * failure into an empty string.
 */
package com.welvaren.tempaccount.device;

import android.content.Context;

import cn.m4399.recharge.utils.common.DeviceHelper;

import java.util.Locale;

/**
 * Kind of the active network, sent to the server as "nm".
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", "mobile" or "other" for the active network (the SDK's own
     * reading, lower-cased); "" when there is none or it cannot be read.
     */
    public static String getNetworkType(Context context) {
        // Catching Throwable also covers a null type, whose toLowerCase throws, and errors thrown
        // from inside the SDK call.
        try {
            String type = DeviceHelper.getNetworkType(context);
            return "NONE".equals(type) ? "" : type.toLowerCase(Locale.US);
        } catch (Throwable e) {
            return "";
        }
    }
}
