package com.welvaren.tempaccount.impl;

import android.text.TextUtils;

import com.welvaren.tempaccount.login.base.CancellableRequest;
import com.welvaren.tempaccount.login.base.KeyFetchCallback;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.b.b_2;
import com.welvaren.xutils.c.i;
import com.welvaren.xutils.d_2;
import com.welvaren.xutils.e_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps temp_key outcomes to failure codes: -6 when the body fails the e_2.c check, -21 for a
 * server error_code, -22 for an empty sykey, -99 for unparsable or unexpected bodies, and -5 for
 * network errors.
 */
class TempKeyResponseHandler extends CancellableRequest {

  TempKeyResponseHandler(TempAccountImpl owner, KeyFetchCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  final TempAccountImpl owner;
  final KeyFetchCallback callback;

  @Override
  public void a(i result) {
    super.a(result);
    // A cancelled request gets no callback, though super.a has already run.
    if (isCancelled()) {
      return;
    }
    String resp = (String) result.a;
    Logger.log("getKeyFromNet succeed = " + resp);
    if (e_2.c(resp)) {
      String msg_ = "";
      if (callback != null) {
        int errorcode = d_2.a(resp);
        if (errorcode > 0) {
          msg_ = d_2.a(owner.context, errorcode);
        }
        callback.onFailure(-6,
            "get data failed, please check your network\n" + msg_);
      }
      return;
    }
    if (e_2.b(resp)) {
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
          // A missing sykey throws JSONException and falls through to the -99 failure.
          String key = jsonObject.getString("sykey");
          if (callback != null) {
            if (!TextUtils.isEmpty(key)) {
              callback.onKeyFetched(key);
            } else {
              callback.onFailure(-22, "the key from net is empty");
            }
          }
        }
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
  public void a(b_2 ex, String resp) {
    super.a(ex, resp);
    // Runs before the cancel check, so it is called even for cancelled requests.
    onNetworkError("tempAccount", ex, resp);
    if (isCancelled()) {
      return;
    }
    if (callback != null) {
      callback.onFailure(-5, resp);
    }
  }

  @Override
  public void a() {
    super.a();
    Logger.log("getKeyFromNet = " + c());
  }

}
