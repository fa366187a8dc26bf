package cn.m4399.operate.device;

import android.content.Context;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PropertyStore;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's online configuration (switches, contacts, ping and heartbeat settings). A fresh copy
 * fills GameInfo and is kept; when the server cannot give one, the kept copy is used.
 */
public class OnlineConfigLoader {
    public interface ConfigCallback {
        void onConfigLoaded(JSONObject config);

        void onConfigFailed();
    }

    private PropertyStore storage;

    public OnlineConfigLoader(Context context) {
        storage = new PropertyStore(context, "operate", "online_config");
    }

    /**
     * Without force, a kept copy is used as it is and the server is not asked.
     */
    public void requestConfig(boolean force, final ConfigCallback callback) {
        if (!force && storage.get("config") != null) {
            applyLocal(callback);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        new PayHttpClient().post(ApiConfig.gameConfUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject config = response == null ? null : response.optJSONObject("result");
                if (response != null && response.optInt("code") == 200 && config != null) {
                    storage.put("config", config.toString());
                    apply(config);
                    callback.onConfigLoaded(config);
                } else {
                    applyLocal(callback);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Logger.logVerbose("requestConfig, onFailure: " + statusCode);
                applyLocal(callback);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Logger.logVerbose("requestConfig, onFailure: " + statusCode + ", " + responseString);
                applyLocal(callback);
            }
        });
    }

    private void applyLocal(ConfigCallback callback) {
        try {
            JSONObject config = new JSONObject(storage.getWithDefault("config", ""));
            apply(config);
            callback.onConfigLoaded(config);
        } catch (JSONException e) {
            callback.onConfigFailed();
        }
    }

    private void apply(JSONObject config) {
        GameInfo game = DeviceManager.getInstance().getGameInfo();
        game.setGameName(config.optString("game_name", game.getGameName()));
        game.setClientId(config.optString("client_id", game.getClientId()));
        game.setGameUnion(config.optString("game_union", game.getGameUnion()));
        game.setGameBoxId(config.optString("game_box_id", game.getGameBoxId()));
        game.setForumsId(config.optString("forums_id", game.getForumsId()));
        game.setGameCircleId(config.optString("circle_id", game.getGameCircleId()));
        game.setAutoupdateEnabled(config.optBoolean("autoupdate", game.isAutoupdateEnabled()));
        game.setAssistantEnabled(config.optBoolean("assistant", game.isAssistantEnabled()));
        game.setSwitchGameboxAuthLogin(config.optBoolean("gamebox_auth_login", game.isSwitchGameboxAuthLogin()));
        game.setPingAddress(config.optString("ping_address", game.getPingAddress()));
        game.setPingNumOne(config.optInt("ping_num_one", game.getPingNumOne()));
        game.setPingNumTwo(config.optInt("ping_num_two", game.getPingNumTwo()));
        game.setShowDynamic(config.optBoolean("show_dynamic", game.isShowDynamic()));
        game.setClientPhone(config.optString("client_phone", game.getClientPhone()));
        game.setClientQq(config.optString("client_qq", game.getClientQq()));
        game.setClientQqUrl(config.optString("client_qq_url", game.getClientQqUrl()));
        game.setCustomerServiceEnabled(config.optBoolean("customer_service", game.isCustomerServiceEnabled()));
        game.setGzClientKey(config.optString("gz_client_key", ""));
        game.setGzClientId(config.optString("gz_client_id", ""));
        game.setSuidEnabled(config.optBoolean("suid_enabled", game.isSuidEnabled()));
        game.parseAssistList(config.optJSONArray("assist_list"));
        if (config.optJSONObject("actions") != null) {
            game.parseActions(config.optJSONObject("actions"));
        }
    }
}
