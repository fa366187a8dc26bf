// Stand-in for com.arcsoft.hpay100.HPaySdkAPI, the entry class of the closed carrier SMS payment SDK
// (not to be had). Only the members the SDK calls. It sends no SMS and charges nothing: every
// startHPaySdk answers "cancelled" (status 3) unless a test's own call to setPayStatus chose another.
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HPaySdkAPI {
    private static final int CANCELLED = 3;
    private static volatile int payStatus = CANCELLED;
    private static volatile String failedMsg = "";
    private static volatile boolean query = false;

    private HPaySdkAPI() {
    }

    /**
     * For tests only: the outcome the following payments answer (1 paid, 2 failed, 3 cancelled),
     * with the failure text and query flag a status 2 carries.
     */
    public static void setPayStatus(int status, String message, boolean needsQuery) {
        payStatus = status;
        failedMsg = message == null ? "" : message;
        query = needsQuery;
    }

    public static void setLogDebug(boolean debug) {
    }

    public static void initHPaySdk(Context context, String merid, String appid, String cpname,
                                   String channelid, String kfphone) {
    }

    public static void setUserInfo(String uid, String phone, String extra) {
    }

    /**
     * Answers on the main thread after the call returns, as the SDK's own screen would.
     */
    public static void startHPaySdk(Activity activity, int codeType, String orderId, String payid,
                                    int priceFen, String payname, final HPaySdkCallback callback) {
        final HPaySdkResult result = new HPaySdkResult(payStatus, failedMsg, query);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.payResult(result);
            }
        });
    }
}
