/*
 * A dialog shown for an under-age result, with two ways forward. The secondary button submits the
 * stored real name and ID number through AuthRequestListener, which reads this dialog's
 * package-private fields. The primary button and the back key both close this dialog and open a
 * NameAuthenticationDialog built from the same values. That second dialog is not opened if no
 * context or listener is held, or if one is already showing.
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
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.model.auth.AuthInfo;
import cn.m4399.operate.model.auth.TipInfo;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class UnderAgeDialog extends Dialog {
    /**
     * Package-private, like context, realName and idNumber, because AuthRequestListener reads them
     * directly; a null binder or an empty name or number makes that listener do nothing.
     */
    IdCardBinder accountCenter;
    /**
     * The last authentication dialog opened, kept so that a second one is not stacked over it
     * while it is showing.
     */
    private NameAuthenticationDialog authDialog;
    private AuthInfo textProvider;
    OperateCenter.NameAuthSuccessListener authListener;
    Context context;
    private boolean fromAccountCenter;
    String realName;
    String idNumber;
    private TipInfo tipInfo;

    UnderAgeDialog(Context context, boolean fromAccountCenter, IdCardBinder accountCenter,
            OperateCenter.NameAuthSuccessListener authListener, String realName, String idNumber,
            AuthInfo textProvider, TipInfo tipInfo) {
        super(context, ResourceHelper.getStyleId("m4399ActivityTheme"));
        this.context = context;
        this.fromAccountCenter = fromAccountCenter;
        this.accountCenter = accountCenter;
        this.authListener = authListener;
        this.realName = realName;
        this.idNumber = idNumber;
        this.textProvider = textProvider;
        this.tipInfo = tipInfo;
    }

    private void initViews() {
        AlignTextView title = findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_tip_title"));
        AlignTextView content = findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_tip_content"));

        // Unlike the content view, the title view is never hidden; an empty title is set as "".
        setTextStyle(title, ResourceHelper.getColorId("m4399_rec_color_black_333333"), 6, 16, this.tipInfo.getTitle().isEmpty() ? "" : this.tipInfo.getTitle());
        content.setVisibility(this.tipInfo.getContent().isEmpty() ? View.GONE : View.VISIBLE);
        setTextStyle(content, ResourceHelper.getColorId("m4399_ope_bind_label_gray"), 3, 14, this.tipInfo.getContent().isEmpty() ? "" : this.tipInfo.getContent());
        TextView cancel = (TextView) findViewById(ResourceHelper.getIdId("id_bind_cancel"));
        cancel.setText(this.tipInfo.getSecondaryButton().getText());
        // The secondary button starts the ID binding request with the stored name and number.
        cancel.setOnClickListener(new AuthRequestListener(this));
        TextView confirm = (TextView) findViewById(ResourceHelper.getIdId("id_bind_submit"));
        confirm.setText(this.tipInfo.getPrimaryButton().getText());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authentication dialog opens only when a context and listener exist and none
                // is already showing; this dialog dismisses itself in every case.
                if (UnderAgeDialog.this.context != null && UnderAgeDialog.this.authListener != null && (UnderAgeDialog.this.authDialog == null || !UnderAgeDialog.this.authDialog.isShowing())) {
                    UnderAgeDialog.this.authDialog = new NameAuthenticationDialog(UnderAgeDialog.this.context, UnderAgeDialog.this.fromAccountCenter, UnderAgeDialog.this.authListener, UnderAgeDialog.this.realName, UnderAgeDialog.this.idNumber, UnderAgeDialog.this.textProvider);
                    UnderAgeDialog.this.authDialog.show();
                }
                UnderAgeDialog.this.dismiss();
            }
        });
    }

    private void setTextStyle(AlignTextView textView, int colorId, int lineSpace, int textSizeSp, String data) {
        // The color is resolved through DeviceManager's context rather than this dialog's own
        // context.
        textView.setColor(DeviceManager.getInstance().getContext().getResources().getColor(colorId));
        textView.setLineSpace(lineSpace);
        textView.setTextSizeSp(textSizeSp);
        textView.setContent(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside are ignored; the buttons and the back key are the only ways to close the
        // dialog.
        setCanceledOnTouchOutside(false);
        setContentView(ResourceHelper.getLayoutId("m4399_ope_dialog_under_age"));
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back dismisses first and then takes the same path as the primary button; the key is
        // always consumed, whether or not a new dialog opened.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UnderAgeDialog.this.dismiss();
            if (this.context != null && this.authListener != null && (this.authDialog == null || !this.authDialog.isShowing())) {
                this.authDialog = new NameAuthenticationDialog(this.context, this.fromAccountCenter, this.authListener, this.realName, this.idNumber, this.textProvider);
                this.authDialog.show();
                return true;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
