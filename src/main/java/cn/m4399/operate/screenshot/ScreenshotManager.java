/*
 * Links the capture to the user interface. startCapture shows an in-progress toast and runs a
 * capture whose callback posts message 2002 on success or 2003 on failure to a main-looper
 * handler. That handler then shows the share dialog without its mask, or shows a failure toast.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class ScreenshotManager {

    private Activity activity;
    private ScreenCapture capturer;
    /**
     * Bound to the main looper because the save callback runs on the capture's handler thread,
     * while the dialog and toast must be shown on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    ShareDialog.showDialog(activity, false);
                    break;
                case 2003:
                    ToastUtils.show(activity,
                            ResourceHelper.getString("m4399_ope_screenshot_failure"));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public ScreenshotManager(Activity activity) {
        this.activity = activity;
        this.capturer = new ScreenCapture(this.activity);
    }

    /**
     * Lets the host call requestPermission on the same capturer before startCapture.
     */
    public ScreenCapture getCapturer() {
        return capturer;
    }

    public void startCapture(int resultCode, Intent data) {
        ToastUtils.show(activity,
                ResourceHelper.getString("m4399_ope_screenshot_ing"));

        capturer.capture(resultCode, data, new ScreenshotCallback() {
            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(2002);
            }

            @Override
            public void onFailure() {
                handler.sendEmptyMessage(2003);
            }
        });
    }

    /**
     * ScreenshotSaver calls exactly one of these for each save attempt.
     */
    public interface ScreenshotCallback {
        void onSuccess();

        void onFailure();
    }

}
