/*
 * Contract for the temporary-account flow: device ID and signature lookup, three asynchronous
 * server requests that report through callbacks, a single replaceable timeout, and the stop and
 * release lifecycle that isReleased reports on.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.login.base.ClientCredentialCallback;
import com.welvaren.tempaccount.login.base.KeyFetchCallback;
import com.welvaren.tempaccount.login.base.LoginCallback;
import com.welvaren.tempaccount.login.base.TimeoutCallback;

public interface TempAccountApi {

  public abstract String getDeviceId();

  public abstract String getSignature(String deviceId);

  public abstract String getBoundAccount();

  public abstract String getGameKey();

  public abstract boolean isEnabled();

  public abstract boolean isReleased();

  public abstract void clearLoginCache();

  public abstract void stop();

  public abstract void release();

  /**
   * 请求临时账号登录
   * 
   * @param sig
   * @param callback
   */
  public abstract void tempLogin(String sig, LoginCallback callback);

  /**
   * 获取游戏信息
   * 
   * @param key 游戏key
   * @param callback
   */
  public abstract void queryGameInfo(String key, ClientCredentialCallback callback);

  /**
   * 获取一个设备ID用的临时key
   * 
   * @param callback
   */
  public abstract void requestTempKey(KeyFetchCallback callback);

  /**
   * 在规定时间后执行超时回调，重复调用会取消之前的定时任务。
   * 
   * @param timeout
   * @param callback
   */
  public abstract void scheduleTimeout(long timeout, TimeoutCallback callback);

}
