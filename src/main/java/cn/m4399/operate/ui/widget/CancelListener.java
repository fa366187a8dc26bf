/*
 * Reopens a fresh NameAuthenticationDialog, prefilled with the name and ID held by the
 * UnPerfectCallback, when the cancel tip dialog is cancelled; it does nothing if the originating
 * dialog has no context or its earlier reopened copy is still showing.
 */
package cn.m4399.operate.ui.widget;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final UnPerfectCallback callback;

    CancelListener(UnPerfectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callback.dialog.context == null || (callback.dialog.retryDialog != null && callback.dialog.retryDialog.isShowing()))
            return;
        callback.dialog.retryDialog = new NameAuthenticationDialog(
                callback.dialog.context,
                callback.dialog.fromAccountCenter,
                callback.dialog.authListener,
                callback.realName,
                callback.idNumber,
                callback.dialog.textProvider);
        callback.dialog.retryDialog.show();
    }
}
