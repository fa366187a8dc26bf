/*
 * Asks the user for a phone number before an SMS recharge goes ahead. On creation it pre-fills the
 * input with the "REGISTERPHONE" value from the default shared preferences, if one is stored. The
 * confirm button accepts only a trimmed number of 11 characters that starts with "1", and shows a
 * toast for any other input. An accepted number is stored in SdkContext, then the caller's
 * ConfirmCallback runs, then the dialog closes. Any finger-down hides the soft keyboard.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.core.pay.SdkContext;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class SmsRechargeDialog extends Dialog {
    private ConfirmCallback callback;

    public SmsRechargeDialog(Context context, ConfirmCallback callback) {
        super(context, ResourceHelper.getStyleId("m4399ConfirmTheme"));
        this.callback = callback;
        // Taps outside the window do not dismiss the dialog, so the cancel and confirm buttons are
        // the on-screen ways to close it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On every finger-down the keyboard is hidden before the event is passed on, so the same
        // tap still reaches buttons and fields.
        if (MotionEvent.ACTION_DOWN == ev.getAction()) {
            View v = getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view holds focus, and then there is no window
            // token to hide the keyboard from.
            if (imm != null && v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("m4399_rec_dialog_wo_h5"));
        final EditText phoneInput = (EditText) findViewById(ResourceHelper.getIdId("edt_tel"));
        // The key is read first with a null default only to learn whether it exists; the second
        // read fills the field.
        boolean isRegisterPhoneExist = PreferenceManager.getDefaultSharedPreferences(DeviceManager.getInstance().getContext()).getString("REGISTERPHONE", null) != null;
        if (isRegisterPhoneExist) {
            phoneInput.setText(PreferenceManager.getDefaultSharedPreferences(DeviceManager.getInstance().getContext()).getString("REGISTERPHONE", ""));
        }
        findViewById(ResourceHelper.getIdId("alert_sure")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String phone = phoneInput.getEditableText().toString().trim();
                // Length is checked before the prefix. For example, "1380013800" (10 characters)
                // gets the length toast, while "23800138000" passes the length check and fails the
                // prefix check.
                if (phone.length() != 11) {
                    Toast.makeText(DeviceManager.getInstance().getContext(), ResourceHelper.getStringId("m4399_ope_perfect_info_phone_length_wrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!phone.startsWith("1")) {
                    Toast.makeText(DeviceManager.getInstance().getContext(), ResourceHelper.getStringId("m4399_ope_bind_phone_wrong_format"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The phone is stored before the callback runs, so the callback can read it from
                // SdkContext; dismissal comes last.
                SdkContext.getInstance().setPhone(phone);
                callback.onConfirm();
                dismiss();
            }
        });
        TextView tvCancel = (TextView) findViewById(ResourceHelper.getIdId("alert_cancel"));
        tvCancel.setText(ResourceHelper.getStringId("m4399_ope_cancel"));
        TextView tvSure = (TextView) findViewById(ResourceHelper.getIdId("alert_sure_tv"));
        tvSure.setText(ResourceHelper.getStringId("m4399_ope_activation_sure"));
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Called only after the entered number passes both checks; the cancel button never calls it.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }
}
