/*
 * Implements the temporary-account API with HTTP requests and local storage. The device ID and
 * bound account come from DeviceInfoStore, and request signing and shared parameters come from
 * SdkConfig. Each of the three requests sends a GET with its own HttpUtils and hands the reply to
 * a response handler; the handler gets this object so it can map error codes and reach the
 * context. The state shared across calls is one timeout task posted on the main looper and the
 * released flag; reset cancels the timeout and pending CancellableRequests, stop just calls reset,
 * and release also marks the object released.
 */
package com.welvaren.tempaccount.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.welvaren.tempaccount.login.base.CancellableRequest;
import com.welvaren.tempaccount.login.base.ClientCredentialCallback;
import com.welvaren.tempaccount.login.base.KeyFetchCallback;
import com.welvaren.tempaccount.login.base.LoginCallback;
import com.welvaren.tempaccount.login.base.TimeoutCallback;
import com.welvaren.tempaccount.device.DeviceInfoStore;
import com.welvaren.tempaccount.device.SdkConfig;
import com.welvaren.tempaccount.device.SignUtils;
import com.welvaren.xutils.HttpUtils;
import com.welvaren.xutils.http.HttpMethod;
import com.welvaren.xutils.http.RequestParams;

import java.util.concurrent.atomic.AtomicBoolean;

public class TempAccountImpl implements TempAccountApi {

  private DeviceInfoStore deviceInfo;
  private SdkConfig config;
  Context context;

  public TempAccountImpl(Context context) {
    this.context = context;
    this.deviceInfo = new DeviceInfoStore(context);
    this.config = SdkConfig.getInstance(context);
    this.released = new AtomicBoolean(false);
  }

  /**
   * 根据错误码得到错误信息。
   * 
   * @param errorCode
   * @return
   */
  String getErrorMessage(int errorCode) {
    // Codes 102 to 106 are the login error codes that TempLoginResponseHandler passes in; any
    // other code gets the unknown-error text with the number appended, so 107 yields that text
    // followed by 107.
    String message = "null";
    switch (errorCode) {
      // login
      case 102:
        message = "缺少游戏ID或设备ID";
        break;
      case 103:
        message = "sign签名验证失败";
        break;
      case 104:
        message = "设备ID已经绑定";
        break;
      case 105:
        message = "数据库出错，保存帐号失败";
        break;
      case 106:
        message = "sydid设备没有对应帐号";
        break;
      default:
        message = "未知错误" + errorCode;
    }
    return message;
  }

  /**
   * 服务器获取游戏信息的错误码转为错误信息
   * 
   * @param errorCode
   * @return
   */
  final String getGameErrorMessage(int errorCode) {
    // Same scheme for game-info errors: 1100, 1003 and 1004 have fixed texts, and any other code
    // falls back to the unknown-error text plus the number.
    String message;
    switch (errorCode) {
      case 1100:
        message = "请求异常,需要重新请求";
        break;
      case 1003:
        message = "gamekey为空";
        break;
      case 1004:
        message = "没有找到游戏对应关系";
        break;
      default:
        message = "未知错误" + errorCode;
    }
    return message;
  }

  private void saveToPreferences(Context context, String key, String value) {
    SharedPreferences sharedPrefs =
        context.getSharedPreferences("user_infos", Context.MODE_PRIVATE);
    // commit writes synchronously on the calling thread.
    sharedPrefs.edit().putString(key, value).commit();
  }

  @Override
  public String getDeviceId() {
    return deviceInfo.getDeviceDid();
  }

  @Override
  public String getSignature(String key) {
    return deviceInfo.resolveAndSave(key);
  }

  @Override
  public void requestTempKey(KeyFetchCallback callback) {
    String url = ServerConfig.baseUrl() + "service/verify/temp_key";
    RequestParams params = new RequestParams();
    params.addQueryParameter("client_id", SdkConfig.clientId);
    params.addQueryParameter("did", config.deviceId);
    // 签名：设备ID拼接密钥
    String keyString = config.deviceId + SdkConfig.clientKey;
    // The sign is the MD5 of the device ID followed directly by the client key, with no separator;
    // changing the order or adding a separator changes the digest.
    params.addQueryParameter("sign", SignUtils.md5(keyString));
    HttpUtils http = new HttpUtils();
    http.setCacheExpiry(0L);
    http.send(HttpMethod.GET, url, params, new TempKeyResponseHandler(this, callback));
  }

  @Override
  public void tempLogin(String sig, LoginCallback callback) {
    String url = ServerConfig.baseUrl() + "oauth2/temp_login";
    RequestParams params = new RequestParams();
    params.addQueryParameter("sydid", sig);
    // Same device-ID-plus-client-key source as requestTempKey, but trimmed before hashing and
    // lower-cased after.
    String signSource = new StringBuffer().append(config.deviceId).append(SdkConfig.clientKey).toString();
    String signature = SignUtils.md5(signSource.trim()).toLowerCase();
    params.addQueryParameter("sign", signature);
    // Timestamp in whole seconds by integer division, so 12345678 ms is sent as "12345".
    params.addQueryParameter("_ts", "" + (System.currentTimeMillis() / 1000));
    // SdkConfig adds its shared parameters after the request-specific ones.
    config.putParams(params);

    HttpUtils http = new HttpUtils();
    http.setCacheExpiry(1L);
    http.setTimeout(30 * 1000);
    http.send(HttpMethod.GET, url, params, new TempLoginResponseHandler(this, callback));
  }

  @Override
  public void queryGameInfo(String gamekey, ClientCredentialCallback callback) {
    String url = ServerConfig.baseUrl() + "service/info/get_shouyou_game";

    RequestParams params = new RequestParams();
    params.addQueryParameter("gamekey", gamekey);

    HttpUtils http = new HttpUtils();
    http.setCacheExpiry(0L);
    http.send(HttpMethod.GET, url, params, new TransformKeyListener(this, callback));
  }

  public void reset() {
    released.set(false);
    cancelTimeout();
    // Called on the class rather than on a request held by this object, so it is not limited to
    // requests this object started.
    CancellableRequest.cancelAll();
  }

  @Override
  public String getBoundAccount() {
    return deviceInfo.loadId();
  }

  private Handler handler;
  private TimeoutTask timeoutTask;

  @Override
  public void scheduleTimeout(long timeout, TimeoutCallback callback) {
    if (handler == null) {
      // Created lazily on the main looper, so timeout callbacks run on the UI thread whatever
      // thread scheduled them.
      handler = new Handler(Looper.getMainLooper());
    }
    // Keeps at most one timeout pending: the previous task is cancelled and removed from the queue
    // before the new one is posted.
    if (timeoutTask != null) {
      timeoutTask.cancel();
      handler.removeCallbacks(timeoutTask);
      timeoutTask = null;
    }
    timeoutTask = new TimeoutTask(this, callback);
    handler.postDelayed(timeoutTask, timeout);
  }

  /**
   * 如果有等待中的定时任务，取消
   */
  public void cancelTimeout() {
    if (timeoutTask != null) {
      if (handler != null) {
        handler.removeCallbacks(timeoutTask);
      }
      timeoutTask.cancel();
      timeoutTask = null;
    }
  }

  @Override
  public boolean isEnabled() {
    return SdkConfig.isEnabled();
  }

  private final AtomicBoolean released;

  @Override
  public void release() {
    // Order matters: stop goes through reset, which clears released, so the flag has to be set
    // afterwards to leave the object marked released.
    stop();
    released.set(true);
  }

  @Override
  public void stop() {
    reset();
  }

  @Override
  public boolean isReleased() {
    return released.get();
  }

  @Override
  public String getGameKey() {
    return SdkConfig.gameKey;
  }

  @Override
  public void clearLoginCache() {
    // Both stored logins are overwritten with empty strings, not removed, in the same user_infos
    // preferences file.
    saveToPreferences(context, "temp", "");
    saveToPreferences(context, "normal", "");
  }


}
