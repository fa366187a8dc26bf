package cn.m4399.operate.e;

import android.content.Context;

import cn.m4399.operate.util.ToastUtils;

/**
 * ToastUtils under the short name some callers use.
 */
public class g {
    public static void a(Context context, String message) {
        ToastUtils.show(context, message);
    }
}
