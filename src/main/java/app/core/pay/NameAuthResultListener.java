/*
 * Handles the outcome of the name authentication dialog. On success it shows a localized toast and
 * dismisses the anti-addiction dialog held by the NameAuthDialogListener it was built with;
 * cancelling does nothing.
 */
package app.core.pay;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

class NameAuthResultListener implements OperateCenter.NameAuthSuccessListener {
  final NameAuthDialogListener listener;

  NameAuthResultListener(NameAuthDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public void onAuthSuccess(int resCode) {
    ToastUtils.show(DeviceManager.getInstance().getContext(),
        ResourceHelper.getString("m4399_ope_bind_id_success"));
    listener.dialog.dismiss();
  }

  /**
   * 取消实名操作的回调
   */
  @Override
  public void onCancel() {
  }
}
