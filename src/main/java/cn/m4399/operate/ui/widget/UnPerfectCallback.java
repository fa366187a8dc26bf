/*
 * Shows the cancel tip dialog when the cancel report returns a tip, keeping the typed name and ID
 * so that cancelling the tip dialog, through CancelListener, can reopen a prefilled authentication
 * dialog.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;

import cn.m4399.operate.model.auth.AuthStats;
import cn.m4399.operate.model.auth.TipInfo;

class UnPerfectCallback implements AuthStats.ResultCallback {
    final NameAuthenticationDialog dialog;
    final String realName;
    final String idNumber;

    UnPerfectCallback(NameAuthenticationDialog dialog, String realName, String idNumber) {
        this.dialog = dialog;
        this.realName = realName;
        this.idNumber = idNumber;
    }

    @Override
    public void onTip(TipInfo tip) {
        Dialog unPerfectTipDialog = new UnPerfectTipDialog(dialog.context, tip, dialog.authListener);
        unPerfectTipDialog.setOnCancelListener(new CancelListener(this));
        unPerfectTipDialog.show();
    }
}
