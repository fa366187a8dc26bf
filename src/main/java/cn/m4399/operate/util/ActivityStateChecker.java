/*
 * Every activity check reduces to one test, null or finishing, offered under several names and as
 * its negation. The SDK check asks the DeviceManager singleton whether it is initialised.
 * checkAndFinish joins that check to finishing the activity, so a caller that gets true should
 * stop using the activity.
 */
package cn.m4399.operate.util;

import android.app.Activity;

import cn.m4399.operate.device.DeviceManager;

/**
 * Checks used by screens and dialogs before they touch an activity, and by the SDK's own
 * activities to tell whether the SDK is set up in this process.
 */
public class ActivityStateChecker {

    /**
     * True when there is no activity or it is finishing, so nothing should be shown on it.
     */
    public static boolean isActivityFinished(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    /**
     * Same test as isActivityFinished under another name, as is isUnavailable. isActivityAlive and
     * isValid below are its negation.
     */
    public static boolean isInvalid(Activity activity) {
        return isActivityFinished(activity);
    }

    public static boolean isUnavailable(Activity activity) {
        return isActivityFinished(activity);
    }

    public static boolean isActivityAlive(Activity activity) {
        return !isActivityFinished(activity);
    }

    public static boolean isValid(Activity activity) {
        return !isActivityFinished(activity);
    }

    /**
     * True when the SDK has not been initialised in this process, e.g. after the system restored
     * one of the SDK's activities in a new process: the static state (config, resources) is gone.
     */
    public static boolean needsRestore() {
        return !DeviceManager.getInstance().isInitialized();
    }

    /**
     * Finishes the activity when the SDK is not initialised (it cannot run without it) and returns
     * true; otherwise leaves it alone and returns false.
     */
    public static boolean checkAndFinish(Activity activity) {
        // The result depends on the SDK check alone. A null activity still gives true when the SDK
        // is not initialised, and is simply not finished.
        if (needsRestore()) {
            if (activity != null) {
                activity.finish();
            }
            return true;
        }
        return false;
    }
}
