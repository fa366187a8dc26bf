package cn.m4399.operate.ui.widget;

import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * 实名认证终结结果监听: handles the bind result for one submit, from NameAuthenticationDialog (owner)
 * or from UnderAgeDialog (requestListener).
 */
class AuthResultCallback implements IdCardBinder.IdBindCallback {
    final ConfirmClickListener owner;
    final AuthRequestListener requestListener;
    final FtnnProgressDialog progressDialog;

    AuthResultCallback(ConfirmClickListener owner, FtnnProgressDialog progressDialog) {
        this.owner = owner;
        this.requestListener = null;
        this.progressDialog = progressDialog;
    }

    AuthResultCallback(AuthRequestListener listener, FtnnProgressDialog dialog) {
        this.owner = null;
        this.requestListener = listener;
        this.progressDialog = dialog;
    }

    @Override
    public void onResult(boolean isSuccess, String msg) {
        // Dismissed first so the progress dialog closes whatever the outcome.
        progressDialog.dismiss();
        if (owner == null) {
            onUnderAgeResult(isSuccess, msg);
            return;
        }
        if (owner.dialog.context == null) {
            return;
        }
        // On success the listener gets the user's idcard state and this dialog closes. On failure
        // the message is shown and the dialog stays open, with submit disabled until an edit.
        if (isSuccess) {
            //认证成功
            owner.dialog.authListener.onAuthSuccess(DeviceManager.getInstance().getUserInfo().getIdcardState());
            owner.dialog.dismiss();
            return;
        }
        ToastUtils.show(owner.dialog.context, msg);
    }

    private void onUnderAgeResult(boolean success, String content) {
        if (success) {
            // Call back success
            if (requestListener.underAgeDialog.authListener != null) {
                requestListener.underAgeDialog.authListener
                        .onAuthSuccess(DeviceManager.getInstance().getUserInfo().getIdcardState());
            }
        } else {
            ToastUtils.showToast(DeviceManager.getInstance().getContext(), content);
        }

        requestListener.underAgeDialog.dismiss();
    }
}
