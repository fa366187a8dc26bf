/*
 * Shows a timed coupon banner as a panel window above the current activity. The static show
 * creates a banner and, unless one is already up, adds it to the window manager after 1.5 s. A
 * background thread then counts down once per second and messages the main-thread handler, which
 * updates the close label and dismisses the banner when the count reaches zero. The get button
 * opens the user center and dismisses, and the close button just dismisses. The static shown flag
 * allows one banner at a time; dismiss resets it, and so does an activity that finished before the
 * banner appeared.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class HintBannerView extends LinearLayout {
    /**
     * Shared across instances: true from the call to showWindow until dismiss or the
     * finished-activity check resets it.
     */
    private static boolean shown = false;
    private WindowManager windowManager;
    private TextView getCouponView, tipView, closeView;
    private Activity activity;
    /**
     * Counted down by the countdown thread and read by the handler on the main thread.
     */
    private int remainingSeconds = 6;
    private Runnable countdownTask;
    /**
     * Bound to the main looper so the countdown thread can reach the views through messages;
     * message 999 is ignored once dismiss has set countdownTask to null.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 999 && countdownTask != null) {
                closeView.setText(String.format(ResourceHelper.getString("m4399_ope_close_count"),
                        remainingSeconds));
                // From the start value 6, the label reads 5 at creation and then steps down about
                // once a second to 0, when the banner closes, roughly six seconds after it was
                // added.
                if (remainingSeconds < 1) {
                    dismiss();
                }
            }
            super.handleMessage(msg);
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HintBannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Logger.logDebug("GetWarnView constructor");
    }

    public static void show() {
        // Falls back to the DeviceManager context when the stored activity is missing or
        // finishing; that context must itself be an Activity for the cast.
        Activity activity = DeviceManager.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            activity = (Activity) DeviceManager.getInstance().getContext();
        }
        // A banner is inflated and wired up on every call, but it is added to the window only when
        // no other banner is showing.
        HintBannerView hintBannerView = (HintBannerView) LayoutInflater.from(activity).
                inflate(ResourceHelper.getLayoutId("m4399_ope_dialog_get_coupon"), null);
        hintBannerView.initViews(activity);
        if (!shown) {
            hintBannerView.showWindow();
            shown = true;
        }
    }

    private void showWindow() {
        // The token is read now from the activity's decor view; a panel window is attached to the
        // window whose token it carries.
        final WindowManager.LayoutParams layoutParams = createLayoutParams(activity.getWindow().getDecorView().getWindowToken());
        // countdownTask is assigned just below this post, which is early enough because the
        // runnable reads the field only 1.5 s later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An activity that finished meanwhile has a dead window token: nothing is added,
                // and a later banner may show.
                if (activity.isFinishing()) {
                    shown = false;
                    return;
                }
                windowManager.addView(HintBannerView.this, layoutParams);
                new Thread(countdownTask).start();
            }
        }, 1500);
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // dismiss sets countdownTask to null, which ends this loop after its current
                // sleep.
                while (remainingSeconds > 0 && countdownTask != null) {
                    try {
                        remainingSeconds--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(999);
                }
            }
        };
    }

    private int getWindowWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Narrower share of the screen width in landscape
        float widthShare = dm.widthPixels > dm.heightPixels ? .667f : .9f;
        // For example, a 1920 x 1080 landscape screen gives (int)(1920 * .667) = 1280 px, and a
        // 1080 x 1920 portrait screen gives 972 px.
        int width = (int) (dm.widthPixels * widthShare);
        return width;
    }

    private void dismiss() {
        shown = false;
        // removeViewImmediate throws when the view is not attached, so the exception is only
        // logged; shown has already been reset before it.
        try {
            windowManager.removeViewImmediate(this);
            handler.removeCallbacks(countdownTask);
            handler.removeMessages(999);
            handler.removeCallbacksAndMessages(null);
            countdownTask = null;
        } catch (Exception e) {
            Logger.logInfo(e.toString());
        }
    }

    public void initViews(Context context) {
        Logger.logDebug("GetWarnView create");
        activity = (Activity) context;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        getCouponView = (TextView) findViewById(ResourceHelper.getIdId("get_tv"));
        tipView = (TextView) findViewById(ResourceHelper.getIdId("common_tv"));
        closeView = (TextView) findViewById(ResourceHelper.getIdId("close_tv"));

        // Starts one below remainingSeconds so the first label matches the value the first tick
        // will show.
        closeView.setText(String.format(
                ResourceHelper.getString("m4399_ope_close_count"), remainingSeconds - 1));

        tipView.setText(ResourceHelper.getString("m4399_ope_coupon_to_get"));
        getCouponView.setText(ResourceHelper.getString("m4399_ope_coupon_go_get"));

        getCouponView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, UserCenterActivity.class);
                intent.putExtra("FRG_TYPE", 1);
                activity.startActivity(intent);
                dismiss();
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    protected WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.flags = adjustWindowFlags(windowParams.flags);
        windowParams.token = windowToken;
        windowParams.windowAnimations = -1;
        // Replaces the WRAP_CONTENT width set above with a share of the screen width; likewise the
        // later windowAnimations value replaces -1.
        windowParams.width = getWindowWidth();
        windowParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        windowParams.x = 0;
        // Puts the banner 40 px below the top edge, centered horizontally.
        windowParams.y = 40;
        windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));
        windowParams.windowAnimations = android.R.style.Animation_Toast;
        return windowParams;
    }

    // Clears a set of window flags and makes the window non-focusable
    protected int adjustWindowFlags(int flags) {
        // & binds tighter than |, so the listed bits are cleared from the incoming flags first and
        // FLAG_NOT_FOCUSABLE is added after, which keeps key input with the window underneath.
        return flags & ~0x68418 | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

}
