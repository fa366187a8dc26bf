/*
 * A row for a user center list. It inflates a layout holding a title, a right-side text and an
 * arrow, and exposes a setter for each.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class UserCenterItemView extends LinearLayout {
    private ImageView arrowView;
    private TextView rightContentView;
    private TextView titleView;

    public UserCenterItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors inflate the same layout, so the setters work however the row was
        // created.
        initView(context);
    }

    public UserCenterItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("m4399_ope_view_usercenter_custom_item"), this);
        this.titleView = (TextView) rootView.findViewById(ResourceHelper.getIdId("usercenter_action_item_title"));
        this.rightContentView = (TextView) rootView.findViewById(ResourceHelper.getIdId("usercenter_action_item_right_content"));
        this.arrowView = (ImageView) rootView.findViewById(ResourceHelper.getIdId("usercenter_action_item_arrow"));
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    /**
     * Sets only the text; the color and visibility stay as the layout or an earlier call left
     * them.
     */
    public void setRightText(String text) {
        this.rightContentView.setText(text);
    }

    /**
     * Behaves exactly like setRightText(String).
     */
    public void setStatusText(String text) {
        setRightText(text);
    }

    /**
     * Also forces the text to be visible, so it undoes any hiding set by the layout.
     */
    public void setRightText(String text, int textColor) {
        this.rightContentView.setTextColor(textColor);
        this.rightContentView.setText(text);
        this.rightContentView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View visibility constant such as View.GONE and passes it through unchanged.
     */
    public void setArrowVisible(int visibility) {
        this.arrowView.setVisibility(visibility);
    }
}
