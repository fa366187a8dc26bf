/*
 * Pays through the HPay SDK once the server has created the order. onOrderCreated keeps the order
 * response and initialises the SDK with merchant and app ids from it, plus a udid, the game name
 * and the channel hotline. It then sets user info and starts the SDK with the amount times 100 as
 * price. The SDK reports back through payResult on this object, which maps the status to a
 * PayResult. Success and pending results show the SMS timer; all others end the payment.
 */
package app.pay.sdk.ext;

import android.support.v4.app.FragmentActivity;

import app.core.RechargeSettings;
import app.core.pay.PayTypeRegistry;
import app.core.pay.SdkContext;

import cn.m4399.operate.device.Analytics;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.Logger;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;

import org.json.JSONException;
import org.json.JSONObject;

public class HPayPay extends SdkBasePay implements HPaySdkCallback {

    private JSONObject orderJson;

    public HPayPay(FragmentActivity activity, int id) {
        super(activity, id);
        HPaySdkAPI.setLogDebug(true);
    }

    /**
     * Reads udid from the SDK's extra-params JSON; unparsable JSON and a missing key both give the
     * fallback "acme".
     */
    private String getUdid() {
        try {
            JSONObject json = new JSONObject(SdkContext.getInstance().getExtraParams());
            return json.optString("udid", "acme");
        } catch (JSONException e) {
            return "acme";
        }
    }

    @Override
    protected void onOrderCreated(JSONObject orderInfo) {
        // Kept so payResult can attach the order response to the failure report.
        orderJson = orderInfo;

        String merid = orderInfo.optString("merid", "");
        String appid = orderInfo.optString("appid", "");
        String channelid = getUdid();
        String cpname = RechargeSettings.getInstance().getGameName();
        String kfphone = PayTypeRegistry.getById(payId).info.hotline;
        Logger.logVerboseFormat(
                "Hpay init args: [merid=%s, appid=%s, channelid=%s, cpname=%s, kfphone=%s]",
                merid, appid, channelid, cpname, kfphone);
        HPaySdkAPI.initHPaySdk(activity.getApplicationContext(), merid, appid, cpname,
                channelid, kfphone);

        HPaySdkAPI.setUserInfo(rechargeInfo.getUid(), SdkContext.getDeviceInfo(), "");

        String payid = orderInfo.optString("payid", "");
        // The amount must be a whole-number string: "12" gives a price of 1200, while "12.5" makes
        // Integer.parseInt throw NumberFormatException.
        int price = Integer.parseInt(rechargeInfo.getAmount()) * 100;
        String payname = rechargeInfo.getPayName();
        // Integer.valueOf also throws on a non-numeric codeType; an absent key uses "0".
        int codeType = Integer.valueOf(orderInfo.optString("codeType", "0"));
        Logger.logVerboseFormat("Hpay pay args: [payid=%s, orderId=%s, price=%d, payname=%s, codeType=%d]",
                payid, orderId, price, payname, codeType);
        // this is passed as the callback, so payResult runs when the SDK finishes.
        HPaySdkAPI.startHPaySdk(activity, codeType, orderId, payid, price, payname, this);
    }

    @Override
    public void payResult(HPaySdkResult hPaySdkResult) {
        Logger.logVerbose(hPaySdkResult);
        PayResult payResult;

        String smsHint = getStringRes("m4399_rec_sms_hint_prefix") +
                PayTypeRegistry.getById(payId).info.unknownError;
        // 1: paid, 2: failed, 3: cancelled
        switch (hPaySdkResult.getPayStatus()) {
            // Status 1 becomes 9000. Status 2 becomes 9001 when getQuery is true, and 6002 with
            // the SDK's failure message otherwise. Any status other than 1, 2 or 3 becomes 7020.
            case 1: {
                payResult = new PayResult(payId, 9000,
                        PayResult.messageFor(9000),
                        orderId, null);
                break;
            }
            case 3: {
                payResult = PayResult.CANCELED;
                break;
            }

            case 2: {

                JSONObject payResultJson = new JSONObject();
                try {
                    // orderJson is set in onOrderCreated before startHPaySdk is called, so it is
                    // filled by the time this callback arrives.
                    payResultJson.put("params", orderJson.toString());
                    payResultJson.put("reason", hPaySdkResult.getFailedMsg());
                    // The event name carries the channel id; for example, payId 117 gives
                    // pay.third.117.invoke_api.
                    Analytics.report(String.format("pay.third.%s.invoke_api", payId + ""), payResultJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (hPaySdkResult.getQuery()) {
                    payResult = new PayResult(payId, 9001,
                            PayResult.messageFor(9001),
                            orderId, smsHint);
                } else {
                    payResult = new PayResult(payId, 6002,
                            hPaySdkResult.getFailedMsg(),
                            orderId, smsHint);
                }
                break;
            }

            default: {
                payResult = new PayResult(payId, 7020,
                        PayResult.messageFor(7020),
                        orderId, smsHint);
            }
        }

        // A 6001 result clears the stored order before ending with CANCELED. Success or pending
        // results do not end the payment here but show the SMS timer. Anything else is delivered
        // as it is.
        if (payResult.getCode() == 6001) {
            clearOrder();
            onPayResult(PayResult.CANCELED);
        } else if (payResult.isSuccess() || payResult.isPending()) {
            showSmsTimer();
        } else {
            onPayResult(payResult);
        }
    }

    public static class HPayPayFactory implements PaymentFactory {
        @Override
        public HPayPay create(FragmentActivity activity, int payId) {
            return new HPayPay(activity, payId);
        }
    }
}
