package cn.m4399.operate.ui.widget;

import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * 实名认证终结结果监听
 */

class AuthResultCallback implements IdCardBinder.IdBindCallback {

    final AuthRequestListener requestListener;
    final FtnnProgressDialog progressDialog;

    AuthResultCallback(AuthRequestListener listener, FtnnProgressDialog dialog) {
        this.requestListener = listener;
        this.progressDialog = dialog;
    }

    @Override
    public void onResult(boolean success, String content) {
        progressDialog.dismiss();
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
