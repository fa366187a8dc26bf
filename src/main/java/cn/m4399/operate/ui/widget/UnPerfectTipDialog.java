/*
 * A tip dialog shown when the user's information is not complete. onCreate inflates the layout and
 * fills the title and content from TipInfo, hiding either view when its text is empty. The
 * secondary button and the back key cancel the dialog. The close icon dismisses it and reports
 * onCancel to the auth listener, if there is one.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.auth.TipInfo;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * 未完善用户信息提示对话框
 */

public class UnPerfectTipDialog extends Dialog {

    private TipInfo tipInfo;
    private OperateCenter.NameAuthSuccessListener authListener;

    UnPerfectTipDialog(Context context, TipInfo tipInfo,
            OperateCenter.NameAuthSuccessListener listener) {
        super(context, ResourceHelper.getStyleId("m4399ActivityTheme"));
        this.tipInfo = tipInfo;
        this.authListener = listener;
    }

    private void initViews() {
        AlignTextView title = findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_tip_title"));
        // An empty title hides its view, and the text is still set, as "" in that case.
        title.setVisibility(this.tipInfo.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
        setTextStyle(title, ResourceHelper.getColorId("m4399_rec_color_black_333333"), 6, 16,
                this.tipInfo.getTitle().isEmpty() ? "" : this.tipInfo.getTitle());
        AlignTextView content = findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_tip_content"));
        content.setVisibility(this.tipInfo.getContent().isEmpty() ? View.GONE : View.VISIBLE);
        setTextStyle(content, ResourceHelper.getColorId("m4399_ope_bind_label_gray"), 3, 14,
                this.tipInfo.getContent().isEmpty() ? "" : this.tipInfo.getContent());

        TextView write = findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_write"));
        // Only the secondary button's text is read here; the primary button of TipInfo is not used
        // by this dialog.
        write.setText(this.tipInfo.getSecondaryButton().getText());
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses cancel() rather than dismiss(), so the dialog's cancel listener runs if one
                // is set; authListener is not called on this path.
                UnPerfectTipDialog.this.cancel();
            }
        });
        View closeView = findViewById(ResourceHelper.getIdId("m4399_ope_id_iv_close"));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnPerfectTipDialog.this.dismiss();
                if (authListener != null) {
                    authListener.onCancel();
                }
            }
        });
    }

    private void setTextStyle(AlignTextView textView, int colorId, int lineSpace, int textSizeSp,
            String data) {
        // The color is resolved through DeviceManager's context rather than the dialog's own
        // context.
        textView.setColor(
                DeviceManager.getInstance().getContext().getResources().getColor(colorId));
        textView.setLineSpace(lineSpace);
        textView.setTextSizeSp(textSizeSp);
        textView.setContent(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside are ignored, so the dialog closes only through its buttons or the back
        // key.
        setCanceledOnTouchOutside(false);
        setContentView(ResourceHelper.getLayoutId("m4399_ope_dialog_un_perfect_tip"));

        initViews();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // The back key is consumed on both down and up so nothing else sees it, and the dialog is
        // canceled once, on the up event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                UnPerfectTipDialog.this.cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
