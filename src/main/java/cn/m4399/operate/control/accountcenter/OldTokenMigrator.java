/*
 * Moves a login left by an older SDK into the current account state. migrateOldToken reads and
 * decodes a stored value from the yj_sdk_config preferences, takes its trailing token, starts
 * exchangeToken and then clears those preferences. The exchange is asynchronous. Only a code 200
 * reply with non-empty state and uid reaches saveUserInfo, which updates the cached user info.
 * Failures are only logged, so the caller learns nothing of the outcome.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class OldTokenMigrator {
    private Context context;

    public OldTokenMigrator(Context context) {
        this.context = OperateCenter.getInstance().getConfig().getAppContext();
    }

    private void exchangeToken(String token) {
        AsyncHttpClient client = new PayHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        Logger.logVerbose("exchangeToken params: " + params);
        // The params are logged before accessToken is added, so the verbose log line shows only
        // the device field.
        params.put("accessToken", token);
        client.post(ApiConfig.oauthMigrateUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (null != response && response.optInt("code") == 200) {
                    saveUserInfo(response.optJSONObject("result"));
                } else {
                    Logger.logVerbose("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errResponse) {
                super.onFailure(statusCode, headers, e, errResponse);
                Logger.logVerbose("onSuccess: [ statusCode=" + statusCode + ", errorResponse=" + errResponse + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                Logger.logVerbose("onSuccess: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
            }
        });
    }

    private void saveUserInfo(JSONObject json) {
        // Both state and uid must be non-empty; anything less leaves the cached user info
        // untouched.
        if (json == null || StringUtils.isEmpty(json.optString("state")) || StringUtils.isEmpty(json.optString("uid"))) {
            return;
        }

        DeviceManager.getInstance().getUserInfo().updateFromServer(json);
        AccountCenterManager.setShowing(true);
    }

    public void migrateOldToken() {
        SharedPreferences sp = null;
        String token = null;
        try {
            sp = context.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
            String encoded = sp.getString("userinfo", null);
            // The token is the last 32 characters of the decoded text, for example characters 8 to
            // 39 of a 40-character string. A missing entry or a shorter string throws here and is
            // caught, leaving token null.
            String decoded = new String(Base64.decode(encoded.getBytes(), Base64.URL_SAFE));
            token = decoded.substring(decoded.length() - 32, decoded.length());
        } catch (Exception ex) {
            Logger.logWtf("Unable to read old sdk token");
        }

        if (token != null) {
            exchangeToken(token);
        }

        // The preferences are cleared whenever they were opened, even when no token was read and
        // before the exchange reply arrives, so a later call finds nothing to migrate.
        if (null != sp) {
            sp.edit().clear().commit();
        }
    }
}
