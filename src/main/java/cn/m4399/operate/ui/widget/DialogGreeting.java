/*
 * A toast-like greeting popup pinned near the top centre of the screen. showGreeting sets the
 * text, sizes and positions the window, then posts a show after 1.5 seconds and a dismiss at 6
 * seconds. The greeting therefore stays up for about 4.5 seconds unless a touch closes it sooner.
 * Both posted steps catch failures, such as an invalid window, and only log them.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class DialogGreeting extends Dialog {
    /**
     * The handler is bound to the looper of the constructing thread, so that thread needs a
     * looper, and the delayed show and dismiss run on it.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private TextView greetingText;

    public DialogGreeting(Context context) {
        super(context, ResourceHelper.getStyleId("m4399GreetingDialogStyle"));

        LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399_ope_dialog_greeting"), null, false);
        greetingText = (TextView) contentLayout.findViewById(ResourceHelper
                .getIdId("tv_greeting"));

        setContentView(contentLayout);
    }

    private void applyWindowParams() {
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = calcWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        // The window sits 40 pixels below the top edge, and the gravity centres it horizontally.
        params.y = 40;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.TRANSLUCENT;// 不设置这个弹出框的透明遮罩显示为黑色
        getWindow().setAttributes(params);
    }

    /**
     * Calculate dialog width by different screen
     */
    private int calcWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        float widthRatio = 0.9f;
        // Wider than tall counts as landscape. A 1920x1080 display gives (int)(1920 * 0.667) =
        // 1280 pixels; a 1080x1920 one gives (int)(1080 * 0.9) = 972.
        if (dm.widthPixels > dm.heightPixels) {
            widthRatio = 0.667f; // ------ horizontal screen
        }
        return (int) (dm.widthPixels * widthRatio);
    }

    public void showGreeting(String text) {
        // Empty text returns before anything is scheduled, so no window appears.
        if (greetingText == null || TextUtils.isEmpty(text)) {
            return;
        }

        greetingText.setText(text);

        applyWindowParams();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    show();
                } catch (Exception e) {
                    Logger.logError("DialogGreeting cannot show for invalid window");
                }
            }
        }, 1500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This skips the dismiss when the greeting was never shown or a touch already
                // closed it.
                if (isShowing()) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        Logger.logError("DialogGreeting cannot show for invalid window");
                    }
                }
            }
        }, 6000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch closes the dialog at once; the scheduled dismiss then finds it not showing.
        dismiss();
        return super.onTouchEvent(event);
    }
}
