/*
 * Binds a real name and ID number to the current account through one asynchronous POST and reports
 * back through one callback. The name is checked on the device against a character-range pattern,
 * but the ID number is sent without checks. A success response with code 200 copies the id_info
 * verification fields into the session user when the server includes them. Error bodies report the
 * server's message. A missing body or a transport failure reports a local failure text.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import app.async.http.client.PayHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 联网绑定身份证号
 */
public class IdCardBinder {

    public interface IdBindCallback {
        void onResult(boolean success, String msg);
    }

    public void bindIdCard(String rawName, String rawIdCard, final IdBindCallback callback) {
        // The pattern is tested on the raw name before trimming, and a mismatch calls back
        // synchronously without a request; only characters from the given Unicode range, at least
        // one, pass.
        if (!StringUtils.matches("[\u4e00-\u9fa5]+", rawName)) {
            callback.onResult(false, ResourceHelper.getString("m4399_ope_bind_id_real_name_limit_chinese"));
            return;
        }

        AsyncHttpClient client = new PayHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        // The session user's state is always sent, unlike activation, which omits an empty state.
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());
        params.put("real_name", rawName.trim());
        params.put("id_serial", rawIdCard.trim());
        // top_bar is always sent as true.
        params.put("top_bar", true);

        Logger.logVerbose("bindId request");
        client.post(ApiConfig.REALNAME_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, JSONObject result) {
                super.onSuccess(code, headers, result);
                if (result != null && result.optInt("code") == 200) {
                    // The verification fields are copied only when both result and result.id_info
                    // exist; absent keys inside id_info take the opt defaults false, false and 0.
                    if (result.optJSONObject("result") != null
                            && result.optJSONObject("result").optJSONObject("id_info") != null) {
                        boolean idInfoChecked = result.optJSONObject("result")
                                .optJSONObject("id_info").optBoolean("id_checked");
                        boolean idInfoCheckedReal = result.optJSONObject("result")
                                .optJSONObject("id_info").optBoolean("id_checked_real");
                        int idinfoCardState = result.optJSONObject("result")
                                .optJSONObject("id_info").optInt("idcard_state");
                        DeviceManager.getInstance().getUserInfo().setIdChecked(idInfoChecked);
                        DeviceManager.getInstance().getUserInfo().setIdCheckedReal(idInfoCheckedReal);
                        DeviceManager.getInstance().getUserInfo().setIdcardState(idinfoCardState);
                    }
                    // Success is reported with an empty message whether or not id_info was
                    // present, so the caller sees true even when no session field changed.
                    callback.onResult(true, "");
                } else {
                    // 失败或者解析异常
                    String msg = null != result ? result.optString("message")
                            : ResourceHelper.getString("m4399_ope_id_bind_failure");
                    callback.onResult(false, msg);
                }
            }

            @Override
            public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(code, headers, throwable, errorResponse);
                callback.onResult(false, ResourceHelper.getString("m4399_ope_id_bind_failure"));
            }

            @Override
            public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(code, headers, responseString, throwable);
                callback.onResult(false, ResourceHelper.getString("m4399_ope_id_bind_failure"));
            }
        });
    }
}
