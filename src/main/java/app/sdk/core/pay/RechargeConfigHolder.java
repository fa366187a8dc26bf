package app.sdk.core.pay;

import app.core.pay.RechargeConfig;

/**
 * The recharge config under the name the pay pages use.
 */
public final class RechargeConfigHolder {
    private RechargeConfigHolder() {
    }

    public static RechargeConfig getInstance() {
        return RechargeConfig.getInstance();
    }
}
