/*
 * Wraps a single Handler bound to the main looper, so runnables given from any thread run on the
 * main thread. repeat chains delayed runs one after another, and cancelAll clears everything this
 * instance has queued.
 */
package cn.m4399.operate.util;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler {

    private Handler handler = new Handler(Looper.getMainLooper());

    /*重复执行直到取消*/
    public void repeatForever(final Runnable runnable, long delay) {
        // With Integer.MAX_VALUE runs the chain in practice lasts until cancelAll. Each step is
        // posted as a new wrapper, so cancel(runnable) does not remove it.
        repeat(runnable, delay, Integer.MAX_VALUE);
    }

    /*重复执行*/
    public void repeat(final Runnable runnable, final long delay, final int times) {
        final Handler target = handler;

        if (times <= 0) return;
        // A delay of zero or less posts the runnable once with no repetition, whatever times is.
        if (delay <= 0) {
            target.post(runnable);
        } else {
            target.postDelayed(new Runnable() {
                public void run() {
                    runnable.run();
                    // Each run schedules the next with one fewer remaining: times 3 and delay 1000
                    // run at about 1 s, 2 s and 3 s, then stop when times reaches 0.
                    repeat(runnable, delay, times - 1);
                }
            }, delay);
        }
    }

    /*取消所有的runnable*/
    public void cancelAll(){
        handler.removeCallbacksAndMessages(null);
    }


    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }
}
