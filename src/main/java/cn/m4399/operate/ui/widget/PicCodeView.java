/*
 * RelativeLayout that holds a picture-code image and a loading spinner, and fetches a new code
 * through an AccountController. loadCode first disables the view and shows the spinner. On success
 * it hides the spinner and shows the bitmap; on failure it hides the spinner and shows the
 * returned message as a toast. The view stays disabled while a request is pending.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.control.accountcenter.AccountController;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class PicCodeView extends RelativeLayout {
    private ProgressBar loadingBar;
    private ImageView codeImage;

    public PicCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_pic_code_loading"), this);
        loadingBar = (ProgressBar) contentView.findViewById(ResourceHelper.getIdId("phone_bind_loading"));
        codeImage = (ImageView) contentView.findViewById(ResourceHelper.getIdId("phone_bind_pic_code_img"));
    }

    public void showLoading() {
        this.setEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);
        // The old image is hidden during loading and stays hidden after a failed load, because
        // only showCode makes it visible again.
        codeImage.setVisibility(View.GONE);
    }

    public void hideLoading() {
        // Re-enables the view but does not bring the image back, so the success path pairs it with
        // showCode.
        this.setEnabled(true);
        loadingBar.setVisibility(View.GONE);
    }

    public void showCode(Bitmap bitmap) {
        this.setEnabled(true);
        codeImage.setImageBitmap(bitmap);
        codeImage.setVisibility(View.VISIBLE);
    }

    public void loadCode(AccountController controller) {
        showLoading();
        controller.requestPicCode(new AccountController.PicCodeCallback() {
            @Override
            public void onResult(boolean result, Bitmap bitmap, String data) {
                // Ignore the result once the view has no context.
                if (getContext() == null) {
                    return;
                }
                if (result) {
                    hideLoading();
                    showCode(bitmap);
                } else {
                    // The spinner goes and the view is enabled again, so a tap can reload.
                    hideLoading();
                    ToastUtils.show(getContext(), data);
                }
            }
        });
    }
}
