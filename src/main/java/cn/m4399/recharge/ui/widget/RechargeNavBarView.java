/*
 * Title bar with a left and a right tap area, text for each side and an optional help icon. The
 * constructor inflates the title layout, looks up the child views, then attaches click handlers to
 * both areas that forward to a NavBarListener. The handlers read the listener at tap time, so it
 * can be set or replaced any time after construction; with none set, taps do nothing.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class RechargeNavBarView extends RelativeLayout {
    private RechargeNavBarView.NavBarListener navListener;
    private LinearLayout leftView, rightView;
    private TextView leftText, rightText;
    private ImageView helpImage;

    public RechargeNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

        // leftView and rightView must exist in the inflated layout, since the handlers are
        // attached without a null check.
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onLeftClick();
                }
            }
        });

        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onRightClick();
                }
            }
        });
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399_rec_sec_main_page_title"), this);
        this.leftView = (LinearLayout) view.findViewById(ResourceHelper.getIdId("left_view"));
        this.rightView = (LinearLayout) view.findViewById(ResourceHelper.getIdId("sdk_title_right"));

        this.leftText = (TextView) view.findViewById(ResourceHelper.getIdId("left_tv"));
        this.rightText = (TextView) view.findViewById(ResourceHelper.getIdId("sdk_title_right_tv"));

        this.helpImage = (ImageView) view.findViewById(ResourceHelper.getIdId("sdk_help_img"));
    }

    /**
     * This overload takes a NavBarListener and only stores it; it does not replace the View click
     * listener on the bar itself.
     */
    public void setOnClickListener(NavBarListener navListener) {
        this.navListener = navListener;
    }

    /**
     * Setting text also makes the label visible, and a label missing from the layout is skipped
     * without error.
     */
    public void setLeftText(String text) {
        if (leftText != null) {
            leftText.setVisibility(View.VISIBLE);
            leftText.setText(text);
        }
    }

    public void setRightText(String text) {
        if (rightText != null) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(text);
        }
    }

    /**
     * Shows or hides the whole right tap area.
     */
    public void setRightVisible(boolean visible) {
        if (rightView != null) {
            rightView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden icon takes no space.
     */
    public void setHelpVisible(boolean visible) {
        if (helpImage != null) {
            helpImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public interface NavBarListener {
        void onLeftClick();

        void onRightClick();
    }
}
