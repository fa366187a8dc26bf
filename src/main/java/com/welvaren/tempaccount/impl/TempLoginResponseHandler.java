/*
 * Handles the reply to the temp_login request and reports it to a LoginCallback. The base class
 * sees the result first through onKeyResult with the tag temp. Unless the request was cancelled,
 * the body is then tried as error-code text, as a JSON error, and as a JSON object carrying suid.
 * Network failures become -5, with a message taken from any error code found in the content.
 */
package com.welvaren.tempaccount.impl;

import android.util.Log;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.login.base.CancellableRequest;
import com.welvaren.tempaccount.login.base.LoginCallback;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.ErrorCodeUtils;
import com.welvaren.xutils.StringUtils;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

class TempLoginResponseHandler extends CancellableRequest {

  final TempAccountImpl owner;

  final LoginCallback callback;

  TempLoginResponseHandler(TempAccountImpl owner, LoginCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onSuccess(ResponseInfo result) {
    super.onSuccess(result);
    // Runs before the cancel check, so a cancelled login's reply still reaches onKeyResult.
    onKeyResult("temp", result);
    if (isCancelled()) {
      return;
    }

    String jsonData = (String) result.result;
    Logger.log("startTempLogin succeed = " + jsonData);

    String tmp;
    String emptyMsg = "";
    if (StringUtils.isErrorCode(jsonData)) {
      if (callback != null) {
        tmp = "";
        int errorCode = ErrorCodeUtils.parseErrorCode(jsonData);
        if (errorCode > 0) {
          tmp = ErrorCodeUtils.getErrorMessage(owner.context, errorCode);

        }
        callback.onFailure(-6, tmp);
      }
      return;
    }
    if (StringUtils.hasContent(jsonData)) {
      int errorCode;
      try {
        JSONObject jsonObject = new JSONObject(jsonData);
        if (jsonObject.has("error_code")) {
          errorCode = jsonObject.getInt("error_code");
          // 104: 设备ID已经绑定，返回绑定的账号
          if ((errorCode == 104) && jsonObject.has("bind_account")) {
            tmp = jsonObject.getString("bind_account");
            if (callback != null) {
              callback.onResult(new TempUser("", "", tmp));
            }
          }
          if (callback != null) {
            // The message comes from TempAccountImpl.getErrorMessage; for example, 103 maps to the
            // signature-check failure text.
            callback.onFailure(-31, owner.getErrorMessage(errorCode) + emptyMsg);
          }
          return;
        }
        // A JSON object with neither error_code nor suid leaves the try block and ends in the -99
        // failure.
        if (jsonObject.has("suid")) {
          tmp = jsonObject.getString("suid");
          String name = "";
          if (jsonObject.has("username")) {
            name = jsonObject.getString("username");
          }
          // A TempUser is built only when StringUtils.hasContent accepts suid; otherwise
          // onResult(null) is reported instead of a failure.
          if (StringUtils.hasContent(tmp)) {
            if (callback != null) {
              callback.onResult(new TempUser(tmp, name, ""));
            }
          } else {
            Log.i("", "temp suid is empty");
            if (callback != null) {
              callback.onResult(null);
            }
          }
          return;
        }
      } catch (JSONException e) {
        // A parse error also falls through to -99 with an empty message.
        e.printStackTrace();
      }
    }
    if (callback != null) {
      callback.onFailure(-99, emptyMsg);
    }
  }

  @Override
  public void onFailure(HttpException error, String content) {
    super.onFailure(error, content);
    onNetworkError("temp", error, content);

    if (isCancelled()) {
      return;
    }
    String msg_ = "网络错误";
    // Falls back to "网络错误" unless ErrorCodeUtils finds a positive error code in the content.
    int errorcode = ErrorCodeUtils.parseErrorCode(content);
    if (errorcode > 0) {
      msg_ = ErrorCodeUtils.getErrorMessage(owner.context, errorcode);
    }
    if (callback != null) {
      callback.onFailure(-5, msg_);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Logger.log("startTempLogin = " + getRequestUrl());
  }


}
