package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.util.Logger;
import com.welvaren.tempaccount.login.base.CancellableRequest;
import com.welvaren.tempaccount.login.base.ClientCredentialCallback;
import com.welvaren.xutils.d_2;
import com.welvaren.xutils.e_2;

import com.welvaren.xutils.b.b_2;
import com.welvaren.xutils.c.i;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the key transform response. Unless the request was cancelled, every outcome reaches the
 * callback exactly once, and a null callback is tolerated.
 */
class TransformKeyListener extends CancellableRequest {
    final ClientCredentialCallback callback;
    final TempAccountImpl impl;

    TransformKeyListener(TempAccountImpl impl, ClientCredentialCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void a(i response) {
        String str;
        // Calling super first takes this request off the active list, even when it was cancelled.
        super.a(response);
        if (!this.isCancelled()) {
            Logger.info("transform key succeed = " + (str = (String) response.a));
            // When this check holds, the body is read as an error code, not JSON. The message is
            // localized only for a positive code from d_2.a and stays empty otherwise.
            if (e_2.c(str)) {
                if (this.callback != null) {
                    String message = "";
                    int code;
                    if ((code = d_2.a(str)) > 0) {
                        message = d_2.a(this.impl.context, code);
                    }

                    this.callback.onFailed(-6, message);
                }
            } else if (!e_2.a(str)) {
                JSONObject json;
                try {
                    // A body without "error_code" fails with -41 and a fixed message.
                    if ((json = new JSONObject(str)).has("error_code")) {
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
    public void a(b_2 error, String s) {
        // Super unregisters first; the network error is logged even when the request is cancelled.
        super.a(error, s);
        this.onNetworkError("temp", error, s);
        if (!this.isCancelled()) {
            // This default text is kept unless d_2.a yields a positive code.
            String message = "网络错误";
            int code;
            if ((code = d_2.a(s)) > 0) {
                message = d_2.a(this.impl.context, code);
            }

            if (this.callback != null) {
                this.callback.onFailed(-5, message);
            }
        }
    }

    @Override
    public void a() {
        // Super registers the request as active, so cancelAll() can reach it.
        super.a();
        Logger.info("transform key = " + this.c());
    }
}
