package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.OnGetTempUserCallBack;

/**
 * Loads the temp user of this device; TempUserManager keeps one.
 */
public interface TempUserLoader {

  /**
   * 请求临时账号，结果通过callback返回。
   * 
   * @param timeout 超时时间，毫秒
   * @param callback
   */
  void getTempUser(long timeout, OnGetTempUserCallBack callback);

}
