/*
 * Adds the card serial and password to the order request and skips the web page: once the order is
 * created, it goes straight to showSmsTimer. Validation uses SerialValidator instead of WebPay's
 * AmountValidator.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import app.core.channel.BasePayment;
import app.recharge.validate.SerialValidator;

import cn.m4399.recharge.model.PayOrder;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Pays with a prepaid card's serial and password, sent with the order; the server charges the card
 * itself, so the result inquiry page follows the order directly.
 */
public class WebPayDirect extends WebPay {

    public WebPayDirect(FragmentActivity activity, int id) {
        super(activity, id);
        // Runs after WebPay's constructor has set AmountValidator, so this assignment wins.
        validator = new SerialValidator();
    }

    @Override
    protected RequestParams buildRequestParams(String payId, PayOrder order) {
        // Both values come from the PayOrder passed in. withParams resets them to "", so they are
        // empty unless setSerial and setPassword were called after it.
        RequestParams params = super.buildRequestParams(payId, order);
        params.put("serial", order.getSerial());
        params.put("password", order.getPassword());
        return params;
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        // The reply is not read: no "url" is needed, unlike in WebPay.onOrderCreated.
        showSmsTimer();
    }

    public static class Factory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new WebPayDirect(activity, payId);
        }
    }
}
