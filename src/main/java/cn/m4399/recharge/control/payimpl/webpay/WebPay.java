/*
 * Submits the order built from payId and the current PayOrder through OrderSubmitter, then works
 * on the reply in the callback. On success it keeps the order id, records the order and calls
 * onOrderCreated, which by default opens a pay page at the reply's "url". A failure is reported,
 * and code 4002 becomes the repeat-mark result; anything else shows the message. Subclasses change
 * only buildRequestParams, onOrderCreated or showPayPage, and the page's outcome returns through
 * WebPayCallback as a PayResult.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import app.core.channel.BasePayment;
import app.core.pay.OrderSubmitter;
import app.recharge.query.PayRequest;
import app.recharge.validate.AmountValidator;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.utils.common.StringUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Pays on a web page: submits the order, then shows the page at the reply's "url" in a
 * GlassPayWebDialog (which hands "weixin://" links to the app). The page's end result is the
 * payment's result; a hand-off or the inquiry link goes on to the result inquiry page.
 */
public class WebPay extends BasePayment {

    public WebPay(FragmentActivity activity, int id) {
        super(activity, id);
        // Set after super(...), so it replaces whatever validator the base assigned. WebPayDirect
        // replaces it again in the same way.
        validator = new AmountValidator();
    }

    @Override
    protected boolean startPayment() {
        // When the base reports true it has dealt with the start itself, and no order is sent.
        if (super.startPayment()) {
            return true;
        }

        final RequestParams request = buildRequestParams(String.valueOf(payId), rechargeInfo);
        new OrderSubmitter<JSONObject>(activity, new PayRequest(request),
                new OrderSubmitter.ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean isSuccess, int error, String message,
                                         JSONObject data) {
                        if (isSuccess) {
                            // Set before recordOrder and the pay page, so later steps read the new
                            // id, including the PayResult built in WebPayCallback.onResult.
                            orderId = data.optString("order");
                            recordOrder();

                            onOrderCreated(data);
                        } else {
                            // Every failure is reported with the request and reply before the user
                            // sees anything.
                            reportOrderFailure(request, data, error);

                            // 4002 ends the payment with the REPEAT_MARK result instead of showing
                            // the server's message.
                            if (error == 4002) {
                                onPayResult(PayResult.REPEAT_MARK);
                            } else {
                                showOrderError(message);
                            }
                        }
                    }
                }).submitWithOrderId(getStringRes("m4399_rec_on_processing"));

        // true on every path past the base check: the outcome of the payment arrives later through
        // the submit callback.
        return true;
    }

    /**
     * Called with the reply once the order is created and recorded.
     */
    protected void onOrderCreated(JSONObject data) {
        String url = data.optString("url", "");
        // A reply without "url" reads as "", so an empty or missing url is treated as a server
        // communication error and no page opens.
        if (StringUtils.isEmpty(url)) {
            showOrderError(getStringRes("m4399_rec_result_server_communication_error"));
            return;
        }
        showPayPage(url);
    }

    protected void showPayPage(String url) {
        GlassPayWebDialog dialog = GlassPayWebDialog.newInstance(url);
        dialog.setCallback(new WebPayCallback());
        dialog.show(activity.getSupportFragmentManager(), "m4399_rec_web_pay");
    }

    /**
     * Turns the outcome of the web pay page into the payment's result.
     */
    protected class WebPayCallback implements PayCallback {
        @Override
        public void onResult(int code, String message) {
            // The code and message come straight from the page dialog, paired with payId and the
            // orderId kept at order time.
            onPayResult(new PayResult(payId, code, message, orderId, null));
        }

        @Override
        public void onRedirect(String url) {
            // The redirect url is not used; the payment goes on to showSmsTimer, the step
            // WebPayDirect takes right after ordering.
            showSmsTimer();
        }

        @Override
        public void onCancelled() {
            onPayResult(PayResult.CANCELED);
        }
    }

    /**
     * Lets whoever holds PaymentFactory instances create this payment for a given activity and pay
     * id.
     */
    public static class WebPayFactory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new WebPay(activity, payId);
        }
    }
}
