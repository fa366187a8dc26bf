package cn.m4399.operate.d;

import android.content.Context;

import cn.m4399.operate.device.DeviceManager;

/**
 * DeviceManager under the short name some callers use: t() is the one instance, d() its
 * application context.
 */
public class f {
    private static final f INSTANCE = new f();

    public static f t() {
        return INSTANCE;
    }

    public Context d() {
        return DeviceManager.getInstance().getContext();
    }
}
