/*
 * Validates the entered name and ID on submit and routes the request: an under-age ID, while the
 * device is active, goes to a stats report whose tip opens UnderAgeDialog; any other ID is bound
 * through the dialog's IdCardBinder behind a progress dialog, with AuthResultCallback handling the
 * result. Each failed check shows a toast and disables submit, and the dialog's text watchers
 * enable it again once both fields have text.
 */
package cn.m4399.operate.ui.widget;

import android.view.View;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.operate.model.auth.AuthStats;

import java.text.ParseException;

class ConfirmClickListener implements View.OnClickListener {
    final NameAuthenticationDialog dialog;

    ConfirmClickListener(NameAuthenticationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        final String realNameStr = dialog.nameEdit.getText().toString();
        final String idNumberStr = dialog.idEdit.getText().toString();
        if (dialog.context == null) {
            return;
        }
        // The name must consist only of ideographs in U+4E00 to U+9FA5, so an empty name or one
        // with Latin letters fails here.
        boolean isChineseName = StringUtils.matches("[\u4E00-\u9FA5]+", realNameStr);
        if (!isChineseName) {
            ToastUtils.show(dialog.context,
                    ResourceHelper.getString("m4399_ope_bind_id_real_name_limit_chinese"));
            dialog.submitButton.setEnabled(false);
            return;
        }
        // An ID shorter than 18 characters is rejected before the checksum, so the 15-digit form
        // that isValidIdCard accepts never gets past submit.
        if (idNumberStr.length() < 18 || !dialog.isValidIdCard(idNumberStr)) {
            ToastUtils.show(dialog.context,
                    ResourceHelper.getString("m4399_ope_bind_id_series_error"));
            dialog.submitButton.setEnabled(false);
            return;
        }
        try {
            // Submit is turned off before either request and stays off until a field is edited.
            dialog.submitButton.setEnabled(false);

            //未成年不发送请求
            if (!dialog.isAdult(idNumberStr) && DeviceManager.getInstance().isActive()) {
                AuthStats.report("sdk_smrz_window_ok", dialog.fromAccountCenter ? dialog.authListener : null, new UnderAgeCallback(this, realNameStr, idNumberStr));
            } else {
                FtnnProgressDialog processDialog = new FtnnProgressDialog(dialog.context);
                processDialog.showWithMessage(ResourceHelper.getString("m4399_rec_on_processing"));
                dialog.accountPresenter.bindIdCard(
                        realNameStr,
                        idNumberStr,
                        new AuthResultCallback(this, processDialog));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
