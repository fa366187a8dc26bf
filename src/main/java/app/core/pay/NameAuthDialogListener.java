/*
 * Receives the auth info fetched by AuthFlow and opens a name authentication dialog, stored on the
 * shared OrderSubmitter. It keeps the anti-addiction dialog it was given so that a successful
 * authentication can close it.
 */
package app.core.pay;

import cn.m4399.operate.model.auth.AuthFlow;
import cn.m4399.operate.model.auth.AuthInfo;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;

/**
 * 获取实名认证信息后弹出实名认证对话框
 */
class NameAuthDialogListener implements AuthFlow.Callback {
  final OrderSubmitter submitter;
  final PreventAddictionDialog dialog;

  NameAuthDialogListener(OrderSubmitter submitter, PreventAddictionDialog dialog) {
    this.submitter = submitter;
    this.dialog = dialog;
  }

  @Override
  public void onResult(AuthInfo result) {
    // Checking for a dialog already on screen keeps repeated callbacks from stacking a second one
    // over it.
    if (null == submitter.nameAuthDialog || !submitter.nameAuthDialog.isShowing()) {
      submitter.nameAuthDialog = new NameAuthenticationDialog(
          submitter.context, false,
          new NameAuthResultListener(this), result);
      submitter.nameAuthDialog.show();
    }
  }
}
