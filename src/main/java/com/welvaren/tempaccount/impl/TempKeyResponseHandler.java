/*
 * Handles the reply to the temp_key request and gives the KeyFetchCallback at most one result, or
 * none if the request was cancelled. A successful reply is checked in order: error-code text, then
 * JSON with error_code, then JSON with sykey; anything else ends in the generic -99 failure.
 * Network failures are logged through onNetworkError before the cancel check.
 */
package com.welvaren.tempaccount.impl;

import android.text.TextUtils;

import com.welvaren.tempaccount.login.base.CancellableRequest;
import com.welvaren.tempaccount.login.base.KeyFetchCallback;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.ErrorCodeUtils;
import com.welvaren.xutils.StringUtils;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps temp_key outcomes to failure codes: -6 when the body fails the StringUtils.isErrorCode
 * check, -21 for a server error_code, -22 for an empty sykey, -99 for unparsable or unexpected
 * bodies, and -5 for network errors.
 */
class TempKeyResponseHandler extends CancellableRequest {

  TempKeyResponseHandler(TempAccountImpl owner, KeyFetchCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  final TempAccountImpl owner;
  final KeyFetchCallback callback;

  @Override
  public void onSuccess(ResponseInfo result) {
    super.onSuccess(result);
    // A cancelled request gets no callback, though super.onSuccess has already run.
    if (isCancelled()) {
      return;
    }
    String resp = (String) result.result;
    Logger.log("getKeyFromNet succeed = " + resp);
    // Checked before JSON parsing, so an error-code body never reaches the JSON branch; the
    // message stays empty unless a positive code is parsed.
    if (StringUtils.isErrorCode(resp)) {
      String msg_ = "";
      if (callback != null) {
        int errorcode = ErrorCodeUtils.parseErrorCode(resp);
        if (errorcode > 0) {
          msg_ = ErrorCodeUtils.getErrorMessage(owner.context, errorcode);
        }
        callback.onFailure(-6,
            "get data failed, please check your network\n" + msg_);
      }
      return;
    }
    if (StringUtils.hasContent(resp)) {
      try {
        JSONObject jsonObject = new JSONObject(resp);
        if (jsonObject.has("error_code")) {
          String msg_ = "";
          if (jsonObject.has("error_msg")) {
            msg_ = jsonObject.getString("error_msg");
          }
          if (callback != null) {
            callback.onFailure(-21, msg_);
          }
        } else {
          // getString throws when sykey is missing, which sends the reply to the -99 failure
          // below; a key that is present but empty gives -22.
          String key = jsonObject.getString("sykey");
          if (callback != null) {
            if (!TextUtils.isEmpty(key)) {
              callback.onKeyFetched(key);
            } else {
              callback.onFailure(-22, "the key from net is empty");
            }
          }
        }
        // Returning here leaves the -99 fallback only for parse errors and bodies that hasContent
        // rejects.
        return;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (callback != null) {
      callback.onFailure(-99, resp);
    }
  }

  @Override
  public void onFailure(HttpException ex, String resp) {
    super.onFailure(ex, resp);
    // Runs before the cancel check, so a cancelled request still records its network error.
    onNetworkError("tempAccount", ex, resp);
    if (isCancelled()) {
      return;
    }
    if (callback != null) {
      callback.onFailure(-5, resp);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Logger.log("getKeyFromNet = " + getRequestUrl());
  }

}
