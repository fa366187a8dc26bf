/*
 * Handles the HTTP response for exchanging a key for client credentials and reports the outcome to
 * a ClientCredentialCallback. After the superclass bookkeeping, a cancelled request reports
 * nothing. A successful HTTP response is sorted by its body into an error-code reply, a JSON reply
 * or an empty one, each mapped to a fixed failure code or to onSuccess; an HTTP failure becomes
 * -5. Every use of the callback first checks that it is not null.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.util.Logger;
import com.welvaren.tempaccount.login.base.CancellableRequest;
import com.welvaren.tempaccount.login.base.ClientCredentialCallback;
import com.welvaren.xutils.ErrorCodeUtils;
import com.welvaren.xutils.StringUtils;

import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

class TransformKeyListener extends CancellableRequest {
    final ClientCredentialCallback callback;
    final TempAccountImpl impl;

    TransformKeyListener(TempAccountImpl impl, ClientCredentialCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onSuccess(ResponseInfo response) {
        String body;
        // Runs before the cancel check so the request leaves the active list even when it was
        // cancelled.
        super.onSuccess(response);
        if (!this.isCancelled()) {
            Logger.info("transform key succeed = " + (body = (String) response.result));
            // When this check holds, the body is read as an error code, not JSON. The message is
            // localized only for a positive code from ErrorCodeUtils.parseErrorCode and stays empty
            // otherwise.
            if (StringUtils.isErrorCode(body)) {
                if (this.callback != null) {
                    String message = "";
                    int code;
                    if ((code = ErrorCodeUtils.parseErrorCode(body)) > 0) {
                        message = ErrorCodeUtils.getErrorMessage(this.impl.context, code);
                    }

                    this.callback.onFailed(-6, message);
                }
            } else if (!StringUtils.isEmpty(body)) {
                JSONObject json;
                try {
                    if ((json = new JSONObject(body)).has("error_code")) {
                        // Example: {"error_code":1001} fails with -41 and the game's message for
                        // 1001, while 2000 with a msg object holding client_id and client_key
                        // yields onSuccess with those two strings.
                        int error = json.getInt("error_code");
                        // 2000 is the success code; "msg" then carries the client credentials
                        if (error != 2000) {
                            if (this.callback != null) {
                                this.callback.onFailed(-41, this.impl.getGameErrorMessage(error));
                            }
                        } else {
                            JSONObject obj = json.getJSONObject("msg");
                            String client_id = obj.getString("client_id");
                            String client_key = obj.getString("client_key");
                            if (this.callback != null) {
                                this.callback.onSuccess(client_id, client_key);
                            }
                        }
                    } else if (this.callback != null) {
                        this.callback.onFailed(-41, "result is not expect");
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (this.callback == null) {
                        return;
                    }

                    this.callback.onFailed(-99, "");
                    return;
                }
            } else if (this.callback != null) {
                this.callback.onFailed(-41, "");
            }
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        super.onFailure(error, msg);
        // The network-error hook runs even for a cancelled request; in CancellableRequest it
        // prints the exception.
        this.onNetworkError("temp", error, msg);
        if (!this.isCancelled()) {
            // This default text is kept unless ErrorCodeUtils.parseErrorCode yields a positive code.
            String message = "网络错误";
            int code;
            if ((code = ErrorCodeUtils.parseErrorCode(msg)) > 0) {
                message = ErrorCodeUtils.getErrorMessage(this.impl.context, code);
            }

            if (this.callback != null) {
                this.callback.onFailed(-5, message);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("transform key = " + this.getRequestUrl());
    }
}
