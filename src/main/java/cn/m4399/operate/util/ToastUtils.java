/*
 * Validates the message, switches to the application context and shows a short toast. It shows at
 * once on the main thread, or is posted to a static main-looper Handler from any other thread.
 */
package cn.m4399.operate.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be asked for from any thread; they are shown on the main thread.
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so it can be used from threads that have no
     * looper of their own.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Shows the message briefly. A null context or an empty message shows nothing.
     */
    public static void show(Context context, final String message) {
        if (context == null || message == null || message.length() == 0) {
            return;
        }
        // The application context outlives the caller, so a toast that is posted and shown later
        // does not hold an activity. The caller's context is used only when getApplicationContext
        // returns null.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Off the main thread, the toast appears only after the posted Runnable runs, that is
        // after show has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Same as show.
     */
    public static void showToast(Context context, String message) {
        show(context, message);
    }
}
