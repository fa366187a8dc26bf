/*
 * Custom LinearLayout that inflates a network-error layout into itself and switches it between
 * three states: no network, timeout and proxy error. Each show method makes the view visible,
 * swaps the background image and message text, and shows or hides the check button. The click
 * handler for that button is set separately through setCheckBtnListener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class NetworkErrorView extends LinearLayout {

    private ImageView bgImage;
    private Button checkButton;
    private TextView infoText;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflating with this view as the root attaches the layout as its children and returns
        // this view, so the lookups below search the inflated layout.
        View view = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("m4399_ope_view_network_error"), this);
        bgImage = (ImageView) view.findViewById(ResourceHelper.getIdId("check_network_bkimg"));
        infoText = (TextView) view.findViewById(ResourceHelper.getIdId("check_network_info"));
        checkButton = (Button) view.findViewById(ResourceHelper.getIdId("check_network_btn"));
    }

    public void setCheckBtnListener(OnClickListener onClickListener) {
        checkButton.setOnClickListener(onClickListener);
    }

    public void showNoNetwork() {
        this.setVisibility(VISIBLE);
        bgImage.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_png_no_network"));
        checkButton.setVisibility(View.VISIBLE);
        infoText.setText(ResourceHelper.getString("m4399_ope_network_no_network"));
    }

    public void showTimeout() {
        this.setVisibility(VISIBLE);
        bgImage.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_png_request_server_error"));
        // Timeout is the only state that hides the check button; a later showNoNetwork or
        // showProxyError call makes it visible again.
        checkButton.setVisibility(View.GONE);
        infoText.setText(ResourceHelper.getString("m4399_ope_network_view_timeout"));
    }

    public void showProxyError() {
        this.setVisibility(VISIBLE);
        bgImage.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_png_request_server_error"));
        checkButton.setVisibility(View.VISIBLE);
        infoText.setText(ResourceHelper.getString("m4399_ope_network_view_proxy_exception"));
    }
}
