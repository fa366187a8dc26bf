// Stand-in for com.arcsoft.hpay100.HPaySdkResult of the closed carrier SMS payment SDK (not to be had).
package com.arcsoft.hpay100;

/**
 * A payment outcome: status 1 paid, 2 failed, 3 cancelled.
 */
public class HPaySdkResult {
    private final int payStatus;
    private final String failedMsg;
    private final boolean query;

    public HPaySdkResult(int payStatus, String failedMsg, boolean query) {
        this.payStatus = payStatus;
        this.failedMsg = failedMsg;
        this.query = query;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public boolean getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "HPaySdkResult{payStatus=" + payStatus + ", failedMsg=" + failedMsg + ", query=" + query + "}";
    }
}
