/*
 * Shows a small translucent panel near the top-right corner after a screenshot, offers to share
 * it, and closes the panel after a countdown. showWarning builds the dialog and starts the
 * countdown unless a share dialog is showing or the static sShowing flag is set; dismiss clears
 * that flag. startCountdown shows the panel after 600 ms and starts a background thread that ticks
 * once a second. Each tick posts message 999, so the main-looper handler redraws the close label
 * and dismisses the panel at zero. Touches that close the panel early are counted per user in
 * stored strings, and after enough of them a no-warn option appears.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class DialogShareWarn extends Dialog {
    /**
     * Shared by all instances: it is set when showWarning starts a countdown and cleared in
     * dismiss, so showWarning starts no new countdown while it is true.
     */
    private static boolean sShowing = false;
    /**
     * The count starts at 9 and the label first shows 8. The thread decrements before each
     * one-second sleep, so the label goes 8, 8, 7, ... 0 and the dialog closes on the tick that
     * shows 0, about nine seconds after it appears.
     */
    private int remainingSeconds = 9;
    private TextView shareView;
    private TextView closeView;
    private TextView titleView;
    private TextView noWarnView;
    private Activity activity;
    private Runnable countdownTask;
    /**
     * Bound to the main looper, so label updates and dismiss requested from the countdown thread
     * run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 999) {
                closeView.setText(String.format(ResourceHelper.getString("m4399_ope_close_count"), DialogShareWarn.this.remainingSeconds));

                // Reached on the last tick, after the thread has brought the count to 0 and left
                // its loop; pending callbacks and messages are then cleared and the task reference
                // dropped.
                if (DialogShareWarn.this.remainingSeconds < 1) {
                    dismiss();
                    handler.removeCallbacks(countdownTask);
                    handler.removeMessages(999);
                    handler.removeCallbacksAndMessages(null);

                    countdownTask = null;
                }
            }
            super.handleMessage(msg);
        }
    };
    private String userId;

    public DialogShareWarn(Context context) {
        super(context, ResourceHelper.getStyleId("m4399GreetingDialogStyle"));
        this.activity = (Activity) context;

        LinearLayout shareWarnContent = (LinearLayout) LayoutInflater.from(context).
                inflate(ResourceHelper.getLayoutId("m4399_ope_dialog_share_banner"), null, false);
        this.titleView = (TextView) shareWarnContent.findViewById(ResourceHelper.getIdId("common_tv"));
        this.shareView = (TextView) shareWarnContent.findViewById(ResourceHelper.getIdId("get_tv"));
        this.closeView = (TextView) shareWarnContent.findViewById(ResourceHelper.getIdId("close_tv"));
        this.noWarnView = (TextView) shareWarnContent.findViewById(ResourceHelper.getIdId("no_warn"));

        // Shows one less than remainingSeconds because the first tick decrements the count before
        // the label is redrawn.
        this.closeView.setText(String.format(ResourceHelper.getString("m4399_ope_close_count"), this.remainingSeconds - 1));
        super.setContentView(shareWarnContent);

        this.titleView.setText(ResourceHelper.getString("m4399_ope_has_already_screenshot"));
        this.shareView.setText(ResourceHelper.getString("m4399_ope_screenshot_click_share"));
        this.shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first also clears sShowing before the share dialog opens.
                dismiss();
                ShareDialog.showDialog(DialogShareWarn.this.activity, false);
            }
        });

        // Read once here; the stored close count is keyed by this id. showNoWarnOption must run
        // after setContentView because it looks up center_line through the dialog.
        this.userId = DeviceManager.getInstance().getUserInfo().getUid();
        showNoWarnOption();
    }

    public static void showWarning() {

        if (ShareDialog.isShowing) {
            return;
        }

        Activity activity = DeviceManager.getInstance().getActivity();
        DialogShareWarn dialog;
        if (activity != null && !activity.isFinishing()) {
            dialog = new DialogShareWarn(activity);
        } else {
            dialog = new DialogShareWarn(DeviceManager.getInstance().getContext());
        }

        if (!sShowing) {
            dialog.startCountdown();
            sShowing = true;
        }
    }

    /**
     * Reads the count stored under USER_SCREEN_WARN plus the user id, with "0" when the key is
     * absent; a stored value that is not an integer makes parseInt throw NumberFormatException.
     */
    public static int getCloseCount(String userId) {
        return Integer.parseInt(DeviceManager.getInstance().getStringOrDefault("USER_SCREEN_WARN" + userId, "0"));
    }

    private void showNoWarnOption() {
        // Needs a non-empty id and more than 2 recorded closes, e.g. a stored "3"; otherwise the
        // option and its divider keep the visibility set in the layout.
        if (!TextUtils.isEmpty(this.userId) && getCloseCount(this.userId) > 2) {
            this.noWarnView.setVisibility(View.VISIBLE);
            findViewById(ResourceHelper.getIdId("center_line")).setVisibility(View.VISIBLE);
            this.noWarnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Stores Integer.MAX_VALUE, which onTouchEvent leaves as it is instead of
                    // incrementing.
                    DeviceManager.getInstance().putString("USER_SCREEN_WARN" + userId, Integer.MAX_VALUE + "");
                }
            });
        }
    }

    /**
     * Sizes the window to its content and places it 10 px in from the top-right corner;
     * startCountdown calls this before the delayed show.
     */
    private void configureWindow() {
        final Window window = this.getWindow();
        window.setWindowAnimations(ResourceHelper.getStyleId("m4399DialogAnimation"));

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 10;
        layoutParams.y = 10;
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        sShowing = false;
    }

    /**
     * The posted runnable reads countdownTask when it runs 600 ms later, after the field below has
     * been assigned. show runs on the UI thread, and the ticking runs on a new thread.
     */
    public void startCountdown() {
        configureWindow();
        handler.postDelayed(new Runnable() {
            public void run() {
                show();
                new Thread(countdownTask).start();
            }
        }, 600);

        countdownTask = new Runnable() {
            @Override
            public void run() {
                while (remainingSeconds > 0) {
                    try {
                        DialogShareWarn.this.remainingSeconds --;
                        // InterruptedException is only printed, so an interrupt does not end the
                        // loop, and each pass still posts a tick.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(999);
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();

        // A touch that no child view consumes dismisses the dialog and raises the per-user count,
        // e.g. "2" becomes "3", so the next warning offers the no-warn option. MAX_VALUE is left
        // unchanged, so the increment never overflows.
        int closeCount = getCloseCount(this.userId);
        if (closeCount < Integer.MAX_VALUE) {
            closeCount ++;
            Logger.logVerbose("share warn dialog closed count：" + closeCount);
            DeviceManager.getInstance().putString("USER_SCREEN_WARN" + this.userId, closeCount + "");
        }

        return super.onTouchEvent(event);
    }
}
