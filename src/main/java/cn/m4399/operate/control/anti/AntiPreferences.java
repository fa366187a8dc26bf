/*
 * Stores and reads integer values for the anti module in a private shared-preferences file named
 * "sdk_anti_module", opened through the context held by DeviceManager. When that context is null,
 * every write or clear does nothing and getInt returns 0.
 */
package cn.m4399.operate.control.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.device.DeviceManager;

final class AntiPreferences {

    /**
     * Returns null when DeviceManager has no context yet, and each public method below checks for
     * that.
     */
    private static SharedPreferences getPreferences() {
        Context context;
        if ((context = DeviceManager.getInstance().getContext()) == null) return null;
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    static void setInt(String key, int value) {
        SharedPreferences preferences;
        if ((preferences = getPreferences()) == null) return;
        // apply() writes the value in the background, so nothing here waits for the disk.
        preferences.edit().putInt(key, value).apply();
    }

    static int getInt(String key) {
        SharedPreferences preferences;
        if ((preferences = getPreferences()) == null) return 0;
        return preferences.getInt(key, 0);
    }

    static void addInt(String key, int value) {
        SharedPreferences preferences;
        if ((preferences = getPreferences()) == null) return;
        // A key never written counts as 0, so the first addInt(key, 5) stores 5.
        int total = preferences.getInt(key, 0);
        total += value;
        preferences.edit().putInt(key, total).apply();
    }

    static void clear() {
        SharedPreferences preferences;
        if ((preferences = getPreferences()) == null) return;
        preferences.edit().clear().apply();
    }
}
