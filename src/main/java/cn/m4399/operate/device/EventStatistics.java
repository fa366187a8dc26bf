package cn.m4399.operate.device;

import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the user's clicks in the SDK's pages: each event id goes to the statistics endpoint.
 */
public class EventStatistics {
    public static void reportEvent(int id) {
        try {
            Analytics.report("ui.click", new JSONObject().put("id", id));
        } catch (JSONException e) {
            Logger.logVerbose("reportEvent: " + e.getMessage());
        }
    }
}
