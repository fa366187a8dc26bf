/*
 * Describes a request for the user's available amount: the URL is the pay notify endpoint with
 * ac=amount, and parse reads the amount from the reply data.
 */
package app.recharge.query;

import cn.m4399.operate.device.ApiConfig;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class AmountRequest extends BaseRequest<String> {
    public AmountRequest(RequestParams params) {
        super(ApiConfig.PAY_NOTIFY_URL + "?ac=amount", params);
    }

    @Override
    public String parse(JSONObject data) {
        // Returned as text and not parsed; "0.00" when the amount object or its field is missing.
        String availableAmount = "0.00";
        JSONObject amount = data.optJSONObject("amount");
        if (amount != null) {
            availableAmount = amount.optString("u_avallable_amount", "0.00");
        }

        return availableAmount;
    }

    @Override
    public void onResult(boolean success, int code) {

    }
}
