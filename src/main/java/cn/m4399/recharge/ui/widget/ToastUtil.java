/*
 * Shows one shared toast for a time the caller chooses. Each call reuses or creates the toast,
 * cancels any pending hide and schedules a new hide after millis.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;
    private static Handler handler = new Handler();

    /**
     * 显示Toast
     *
     * @param context 上下文
     * @param message 显示的文本
     * @param millis  显示时长（毫秒）
     */
    public static void show(Context context, String message, int millis) {
        handler.removeCallbacks(cancelToastTask);
        // The toast keeps the context from the first call; later calls only change its text.
        if (toast != null) {
            toast.setText(message);
        } else {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        }
        handler.postDelayed(cancelToastTask, millis);
        toast.show();
    }

    /**
     * 显示Toast
     *
     * @param context  上下文
     * @param resource 显示文本资源
     * @param millis   显示时长（毫秒）
     */
    public static void show(Context context, int resource, int millis) {
        show(context, context.getResources().getString(resource), millis);
    }

    /**
     * Posted only by show after the toast has been created, so toast is set when this runs.
     */
    private static Runnable cancelToastTask = new Runnable() {
        @Override
        public void run() {
            toast.cancel();
        }
    };
}
