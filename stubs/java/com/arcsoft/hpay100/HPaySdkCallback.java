// Stand-in for com.arcsoft.hpay100.HPaySdkCallback of the closed carrier SMS payment SDK (not to be had).
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
    void payResult(HPaySdkResult result);
}
