/*
 * Thin entry that opens the user centre through AccountGuide's VIP page, which returns at once for
 * a null activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

/**
 * Opens the user centre.
 */
public class AccountCenterNav {

    public static void openAccountCenter(Activity activity) {
        AccountGuide.showVipPage(activity);
    }
}
