package com.welvaren.tempaccount;

/**
 * 获取临时账号的回调。Called once per accepted request, on the thread that made the first
 * request (a thread with a Looper).
 */
public interface OnGetTempUserCallBack {

  /**
   * 获取成功。user is null when this device has no temp account; a user with a non-empty
   * bindedName belongs to a device already bound to an account; otherwise it carries the suid.
   */
  void onSucceed(TempUser user);

  /**
   * 获取失败。resultCode is one of the ErrorCodeMapper.RESULT_* codes.
   */
  void onFailed(int resultCode, String msg);

  /**
   * 已取消
   */
  void onCancel();
}
