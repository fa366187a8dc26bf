/*
 * Drop target near the bottom centre of the screen for closing the floating ball: attach finds its
 * icon and label, builds its own AssistPosition from the activity, sizes itself from it and adds
 * itself to the window manager. showHighlight and resetHighlight swap the icon, text colour and
 * text between the active and normal look.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class CloseAreaView extends RelativeLayout {

    private ImageView iconView;
    private TextView textView;
    private WindowManager windowManager;

    private AssistPosition position;
    private int width;
    private int height;
    private int bottomInset;

    public CloseAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the platform's built-in display cutout string resource; any positive id counts as a
     * cutout, whatever the string holds.
     */
    private boolean hasDisplayCutout() {
        int id = this.getResources().getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        return id > 0;
    }

    public AssistPosition getPosition() {
        return this.position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // width and height are set in attach before addView, so they are ready when this runs.
        this.setLayoutParams(new LayoutParams(width, height));
    }

    /**
     * Binds this UI to the window
     *
     * @param activity activity
     */
    public void attach(Activity activity) {

        iconView = (ImageView) findViewById(ResourceHelper.getIdId("ball_close_img"));
        textView = (TextView) findViewById(ResourceHelper.getIdId("ball_close_tv"));

        // A separate AssistPosition from the ball's, used here only for screen metrics and window
        // params.
        position = new AssistPosition(activity);

        width = position.getBallAreaWidth();
        height = position.getBottomGap();
        bottomInset = position.getBallInset();

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = position.createLayoutParams(activity.getWindow()
                .getDecorView().getWindowToken());
        // Centres horizontally, using the real display width on cutout devices; width 1080 and
        // area 300 give x = 540 - 150 = 390.
        if (hasDisplayCutout())
            layoutParams.x = (position.getRealWidth() >> 1) - (width >> 1);
        else
            layoutParams.x = (position.getScreenWidth() >> 1) - (width >> 1);
        // Places the area its own height plus the ball inset above the bottom of the screen.
        layoutParams.y = position.getScreenHeight() - height - bottomInset;
        if (null != windowManager)
            windowManager.addView(this, layoutParams);
    }

    public void showHighlight() {
        iconView.setImageResource(ResourceHelper
                .getDrawableId("m4399_ope_ball_rubbish_in"));
        textView.setTextColor(getContext().getResources().getColor(ResourceHelper.getColorId("m4399_ope_ball_tv_in")));
        textView.setText(ResourceHelper.getString("m4399_ope_pop_close_area_content_in"));
    }

    public void resetHighlight() {
        iconView.setImageResource(ResourceHelper
                .getDrawableId("m4399_ope_ball_rubbish"));
        textView.setTextColor(getContext().getResources().getColor(ResourceHelper.getColorId("m4399_ope_usercenter_white")));
        textView.setText(ResourceHelper.getString("m4399_ope_pop_close_area_content"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WindowManager getWindowManager() {
        return this.windowManager;
    }
}
