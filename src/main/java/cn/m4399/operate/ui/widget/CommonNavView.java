/*
 * A navigation bar view that inflates its bar layout into itself and forwards taps to a single
 * NavListener. Taps on the left area go to onLeftClick, and taps on the right layout or the right
 * button both go to onRightClick. Taps made while no listener is set are dropped. Logo mode swaps
 * the back image for the logo and stops left taps from reaching the listener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class CommonNavView extends RelativeLayout {
    private LinearLayout leftLayout, rightLayout;
    private TextView leftText;
    private Button rightButton;
    private NavListener navListener;
    private ImageView logoImage, backImage;
    private boolean leftDisabled = false;

    /**
     * Only the XML-inflation constructor exists, so the bar is built when a layout containing it
     * is inflated.
     */
    public CommonNavView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as parent attaches the bar as children, so root is this view
        // and the lookups below search the bar's own children.
        View root = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId("m4399_ope_common_nav_bar"), this);
        leftLayout = (LinearLayout) root.findViewById(ResourceHelper.getIdId("nav_left"));
        rightLayout = (LinearLayout) root.findViewById(ResourceHelper.getIdId("nav_right"));
        leftText = (TextView) root.findViewById(ResourceHelper.getIdId("nav_left_tv"));
        TextView rightText = (TextView) root.findViewById(ResourceHelper.getIdId("nav_right_tv"));
        rightButton = (Button) root.findViewById(ResourceHelper.getIdId("nav_right_btn"));
        logoImage = (ImageView) root.findViewById(ResourceHelper.getIdId("nav_logo_img"));
        backImage = (ImageView) root.findViewById(ResourceHelper.getIdId("nav_back_img"));

        bindClicks();
    }

    private void bindClicks() {
        leftLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions are checked on every tap, so a listener set later works without
                // rebinding. Once showLogoMode sets leftDisabled, nothing in this class clears it.
                if (navListener != null && !leftDisabled) {
                    navListener.onLeftClick();
                }
            }
        });
        rightLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onRightClick();
                }
            }
        });
        // This button shares onRightClick with the right layout, so the listener cannot tell which
        // right control was tapped.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onRightClick();
                }
            }
        });
    }

    public void setINavListener(NavListener navListener) {
        this.navListener = navListener;
    }

    public void showLogoMode() {
        logoImage.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        leftDisabled = true;
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    /**
     * Showing the button and hiding the layout together leaves only one right control visible and
     * tappable.
     */
    public void setRightButton(String msg) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(msg);
        rightLayout.setVisibility(View.GONE);
    }

    public void hideRightLayout() {
        rightLayout.setVisibility(View.GONE);
    }

    public void hideBackImage() {
        backImage.setVisibility(View.GONE);
    }

    public interface NavListener {

        void onLeftClick();

        void onRightClick();
    }

}
