// Stand-in for com.alipay.sdk.app.PayTask, the entry class of the closed payment SDK (not to be had).
// Only the members the SDK calls. It pays nothing: every pay() answers "cancelled by the user"
// (status 6001) unless a test's own call to setResultStatus chose another status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String CANCELLED = "6001";
    private static volatile String resultStatus = CANCELLED;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: the status the following pay() calls answer (e.g. "9000", "8000", "4000");
     * null goes back to "6001".
     */
    public static void setResultStatus(String status) {
        resultStatus = status == null ? CANCELLED : status;
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * Answers at once in the SDK's "resultStatus={..};memo={..};result={..}" form, with an empty memo
     * and result. The order string is not checked.
     */
    public String pay(String orderInfo, boolean showLoading) {
        // showLoading is ignored and nothing blocks, unlike the real pay(), which waits while its
        // own payment screen runs.
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
