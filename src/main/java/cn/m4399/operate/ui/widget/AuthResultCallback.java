package cn.m4399.operate.ui.widget;

import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * Handles the bind result for one submit.
 */
class AuthResultCallback implements IdCardBinder.IdBindCallback {
    final ConfirmClickListener owner;
    final FtnnProgressDialog progressDialog;

    AuthResultCallback(ConfirmClickListener owner, FtnnProgressDialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResult(boolean isSuccess, String msg) {
        // Dismissed first so the progress dialog closes whatever the outcome.
        progressDialog.dismiss();
        if (owner.dialog.context == null) {
            return;
        }
        // On success the listener gets the current user and this dialog closes. On failure the
        // message is shown and the dialog stays open, with submit disabled until an edit.
        if (isSuccess) {
            //认证成功
            owner.dialog.authListener.onAuthSuccess(DeviceManager.getInstance().getUserInfo().getUser());
            owner.dialog.dismiss();
            return;
        }
        ToastUtils.show(owner.dialog.context, msg);
    }
}
