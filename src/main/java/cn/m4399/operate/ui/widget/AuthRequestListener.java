/*
 * Click handler that submits the real name and ID number held by an UnderAgeDialog for ID card
 * binding. It shows a progress dialog and passes both that dialog and this listener to an
 * AuthResultCallback.
 */
package cn.m4399.operate.ui.widget;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResourceHelper;

class AuthRequestListener implements View.OnClickListener {

    final UnderAgeDialog underAgeDialog;

    AuthRequestListener(UnderAgeDialog underAgeDialog) {
        this.underAgeDialog = underAgeDialog;
    }

    @Override
    public void onClick(View view) {
        // TextUtils.isEmpty treats null and "" alike, so a missing binder or either empty field
        // makes the click do nothing.
        if (underAgeDialog.accountCenter == null || TextUtils.isEmpty(underAgeDialog.realName)
                || TextUtils.isEmpty(underAgeDialog.idNumber)) {
            return;
        }

        // pop up loading
        FtnnProgressDialog dialog = new FtnnProgressDialog(underAgeDialog.context);
        dialog.showWithMessage(ResourceHelper.getString("m4399_rec_on_processing"));
        underAgeDialog.accountCenter.bindIdCard(underAgeDialog.realName, underAgeDialog.idNumber,
                new AuthResultCallback(this, dialog));
    }
}
