/*
 * Relays a web page's commit signal to a Java listener by posting it to the main looper, so
 * listener code can touch views.
 */
package cn.m4399.operate.control.accountcenter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Script bridge of the complaint page (registered as "CommitComplaintsSuccess"): the page calls
 * window.CommitComplaintsSuccess.onCommitted() once a complaint is submitted. The page calls in on
 * its own thread, so the listener is called on the main thread.
 */
public class ComplaintsJSHandler {
    private ComplaintsCallback listener;

    @JavascriptInterface
    public void onCommitted() {
        // The listener is read when the posted task runs, not when the page calls, so a listener
        // set or cleared in between decides who is told; a null listener drops the signal.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCommitted();
                }
            }
        });
    }

    public void setListener(ComplaintsCallback listener) {
        this.listener = listener;
    }
}
