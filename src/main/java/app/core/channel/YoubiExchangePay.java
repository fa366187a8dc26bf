/*
 * Pays by exchanging a stored balance. checkPayEnabled adds a balance check on top of the base
 * checks, and startPayment posts the order to the exchange endpoint and turns the response into a
 * PayResult. The balance is read from a static string shared by every instance, so setExchangeTag
 * must hold a number before a payment starts; resetExchangeTag restores a non-numeric default.
 * Failures go to reporting: 4002 maps to the repeat result, and other errors show the server's
 * message.
 */
package app.core.channel;

import android.support.v4.app.FragmentActivity;

import app.recharge.query.PayRequest;
import app.recharge.validate.AmountValidator;

import app.core.pay.OrderSubmitter;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class YoubiExchangePay extends BasePayment {

    public YoubiExchangePay(FragmentActivity activity, int id) {
        super(activity, id);
        validator = new AmountValidator();
    }

    /**
     * Static, so one value serves all instances; checkYoubiEnough parses it as the balance.
     */
    protected static String exchangeTag = "UninquiryYoubi";

    public static String getExchangeTag() {
        return exchangeTag;
    }

    public static void setExchangeTag(String tag) {
        exchangeTag = tag;
    }

    public static void resetExchangeTag() {
        exchangeTag = "UninquiryYoubi";
    }

    private boolean checkYoubiEnough(String charge) {
        double charge_d = StringUtils.parseDouble(charge, 0);
        double youbiCount = StringUtils.parseDouble(getExchangeTag(), 0);

        // A charge equal to the balance passes. For example, charge "50" against balance "30"
        // shows the toast and returns false, while "30" against "30" returns true.
        if (charge_d > youbiCount) {
            ToastUtil.show(activity,
                    ResourceHelper.getStringId("m4399_rec_youbi_not_sufficient"),
                    2000);
            return false;
        }

        return true;
    }

    private void handleExchangeResult(JSONObject result) {
        int resultcode;
        String msg = null;
        // A null response gives 7003 with an empty order id. order_stat "1" together with stat
        // "success" gives 9000 and the ordernum field. Anything else gives 7002 with the order
        // field and the server's msg.
        if (result == null) {
            resultcode = 7003;
            orderId = "";
        } else if (result.optString("order_stat").equals("1") &&
                result.optString("stat").equals("success")) {
            resultcode = 9000;
            orderId = result.optString("ordernum");
        } else {
            resultcode = 7002;
            orderId = result.optString("order");
            msg = result.optString("msg");
        }

        // Only the first two branches leave msg null. In the third, optString yields "" when msg
        // is absent, so an empty message is passed rather than the getResultMessage text.
        if (msg == null) {
            msg = getResultMessage(resultcode);
        }

        onPayResult(new PayResult(payId, resultcode, msg, orderId, null));
    }

    @Override
    protected boolean checkPayEnabled() {
        if (!super.checkPayEnabled()) { return false; }

        return checkYoubiEnough(rechargeInfo.getAmount());
    }

    @Override
    public boolean startPayment() {
        if (super.startPayment()) {
            return true;
        }

        final RequestParams request = buildRequestParams(String.valueOf(payId), rechargeInfo);
        new OrderSubmitter<JSONObject>(activity,
                new PayRequest(ApiConfig.PAY_NOTIFY_URL + "?ac=exchange",
                        request),
                new OrderSubmitter.ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean isSuccess, int error, String message,
                                         JSONObject data) {
                        Logger.logVerbose(isSuccess + ": " + error + ": " + data);
                        if (isSuccess) {
                            // handleExchangeResult sets orderId again from the response, so this
                            // value only matters for recordOrder.
                            orderId = data.optString("ordernum", "");
                            recordOrder();

                            handleExchangeResult(data);
                        } else {
                            reportOrderFailure(request, data, error);

                            if (error == 4002) {
                                onPayResult(PayResult.REPEAT_MARK);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }
                }).submitWithOrderId(getStringRes("m4399_rec_exchanging_youbi"));

        return true;
    }

    public static class YoubiExchangePayFactory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new YoubiExchangePay(activity, payId);
        }
    }
}
