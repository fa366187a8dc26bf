/*
 * Request that posts an order's parameters to the pay endpoint and returns the raw JSON reply
 * unchanged from parse.
 */
package app.recharge.query;

import cn.m4399.operate.device.ApiConfig;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Submits an order on the pay endpoint. The whole reply is handed back, so each channel reads the
 * fields it needs ("order", "url", "params", "sign", ...).
 */
public class PayRequest extends BaseRequest<JSONObject> {
    public PayRequest(RequestParams params) {
        // The default target appends the ac=order query to ApiConfig's pay URL; the second
        // constructor lets a caller aim at another URL with the same parsing.
        super(ApiConfig.PAY_NOTIFY_URL + "?ac=order", params);
    }

    public PayRequest(String url, RequestParams params) {
        super(url, params);
    }

    @Override
    public JSONObject parse(JSONObject data) {
        return data;
    }

    @Override
    public void onResult(boolean success, int code) {

    }
}
