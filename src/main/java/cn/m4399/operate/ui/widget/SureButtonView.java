/*
 * A confirm button that switches between a loading spinner and a text label inside an inflated
 * layout. It restyles its text color and background whenever its enabled state changes.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class SureButtonView extends RelativeLayout {
    private ProgressBar loadingBar;
    private View rootView;
    private TextView textView;

    public SureButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initView must run before setEnabled, because the enabled styling writes to the text view
        // that initView finds.
        initView(context, attrs);
        setEnabled(true);
    }

    private void initView(Context context, AttributeSet attrs) {
        this.rootView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("m4399_ope_common_sure_button"), this);
        this.loadingBar = (ProgressBar) this.rootView.findViewById(ResourceHelper.getIdId("button_loading"));
        this.textView = (TextView) this.rootView.findViewById(ResourceHelper.getIdId("button_tv"));
    }

    public void showLoading() {
        this.loadingBar.setVisibility(View.VISIBLE);
        // While loading, the text is hidden with GONE; showText or showButton bring it back.
        this.textView.setVisibility(View.GONE);
    }

    public void showText(String text) {
        this.loadingBar.setVisibility(View.GONE);
        this.textView.setVisibility(View.VISIBLE);
        this.textView.setText(text);
    }

    public void setButtonText(String text) {
        showText(text);
    }

    public void showButton() {
        this.loadingBar.setVisibility(View.GONE);
        this.textView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a color resource id, not a color value; the id is resolved through the context's
     * resources.
     */
    public void setTextColor(int colorId) {
        this.textView.setTextColor(getContext().getResources().getColor(colorId));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled and disabled each have their own pair of text color and background, so both
        // branches must set both.
        if (enabled) {
            setTextColor(ResourceHelper.getColorId("m4399_ope_bind_white"));
            setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_bind_button_now_bg"));
            return;
        }
        setTextColor(ResourceHelper.getColorId("m4399_ope_sure_ban_txt"));
        setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_sure_ban_bg"));
    }
}
