/*
 * Static entry point for the temporary-account flow: setGameKey and setDebugMode write global
 * settings, and requestTempUser lazily builds one shared loader and passes every request to it.
 */
package com.welvaren.tempaccount;

import android.content.Context;

import com.welvaren.tempaccount.impl.TempUserLoader;
import com.welvaren.tempaccount.impl.TempUserLoaderImpl;
import com.welvaren.tempaccount.device.SdkConfig;
import com.welvaren.tempaccount.util.Logger;

/**
 * 临时账号SDK
 * 
 */
public class TempUserManager {

  private TempUserManager() {
  }

  private static TempUserLoader manager;

  /**
   * 设置游戏的gamekey
   */
  public static void setGameKey(String gamekey) {
    SdkConfig.gameKey = gamekey;
  }

  /**
   * 设置是否打印调试日志
   */
  public static void setDebugMode(boolean debugMode) {
    Logger.setDebugMode(debugMode);
  }

  /**
   * 发起请求获取临时账号。
   * 
   * @param context
   * @param timeout 超时时间
   * @param callback
   */
  public static void requestTempUser(Context context, long timeout, OnGetTempUserCallBack callback) {
    if (manager == null) {
      synchronized (TempUserManager.class) {
        if (manager == null) {
          // Built once from the first context passed in; later calls reuse this loader and ignore
          // their own context.
          manager = new TempUserLoaderImpl(context);
        }
      }
    }
    manager.getTempUser(timeout, callback);
  }

}
