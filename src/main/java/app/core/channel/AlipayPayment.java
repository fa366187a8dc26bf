/*
 * Pays an order through the Alipay SDK. startPayment lets the base class abort or handle the
 * payment, then submits an order request whose response carries pre-signed params and an order id.
 * The order is recorded, and the signed string is passed to PayTask.pay on a new thread. The raw
 * result string comes back to resultHandler as message 1. The handler parses the status; a user
 * cancel (6001) clears the order and reports CANCELED, and any other code opens the SMS timer page
 * rather than reporting the parsed result directly.
 */
package app.core.channel;

import app.core.RechargeSettings;
import app.core.pay.OrderSubmitter;
import app.recharge.query.PayRequest;
import app.recharge.validate.AmountValidator;

import cn.m4399.operate.device.Analytics;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation a payment via alipay SDK.
 */
public class AlipayPayment extends BasePayment {
    /**
     * Set by the AlipayRunnable constructor and read by the pay call and by the analytics report
     * in parseResult.
     */
    private String signedParams;

    /**
     * Maps Alipay status codes to string resource names. It is used only when the result carries
     * no memo.
     */
    static SparseArray<String> resultMessages = new SparseArray<String>();

    static {
        resultMessages.put(9000, "m4399_rec_result_success");
        resultMessages.put(8000, "m4399_rec_result_inquriying_result");
        resultMessages.put(4000, "m4399_rec_result_system_abnormal");
        resultMessages.put(4001, "m4399_rec_result_error_data");
        resultMessages.put(6001, "m4399_rec_result_user_canclled");
    }

    public static class AlipayFactory implements PaymentFactory {

        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new AlipayPayment(activity, payId);
        }
    }

    public AlipayPayment(FragmentActivity activity, int payId) {
        super(activity, payId);

        validator = new AmountValidator();
    }

    /**
     * Appends the URL-encoded sign and an RSA sign_type to params, each value in double quotes.
     * For example, params a=1 with sign x+y gives a=1&sign="x%2By"&sign_type="RSA". A missing key
     * becomes an empty string.
     */
    private String buildSignedParams(JSONObject data) {
        // order info, must do URL encoding for value
        String params = data.optString("params");
        String sign = data.optString("sign");
        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // sign
        sign = "sign=" + "\"" + sign + "\"";

        String signType = "sign_type=" + "\"" + "RSA" + "\"";
        params += "&" + sign + "&" + signType;

        return params;
    }

    /**
     * Reads resultStatus={...} and memo={...} from the SDK string. A missing or unparsable status
     * becomes 7020. An empty memo is replaced by the mapped message, or by the generic
     * failed-online text for unmapped codes.
     */
    private PayResult parseResult(String result) {
        Logger.logVerbose(result);

        String resultStatus = StringUtils.extract(result, "resultStatus=\\{", "\\}");
        int code = StringUtils.parseInt(resultStatus, 7020);
        String message = StringUtils.extract(result, "\\};memo=\\{", "\\}");
        if (StringUtils.isEmpty(message))
            message = getStringRes(
                    resultMessages.get(code, "m4399_rec_result_failed_pay_online"));

        // 8000 becomes 9001, which onPayResult leaves out of both order-state updates and which
        // mapResultCode turns into coupon code 3.
        if (code == 8000)
            code = 9001;

        // Only 4000 and 4001 are reported to Analytics, together with the signed params, the
        // message and the code.
        if (code == 4000 || code == 4001) {
            JSONObject par = new JSONObject();
            try {
                par.put("params", signedParams);
                par.put("reason", message);
                par.put("statusCode", code);
                String event = String.format("pay.third.%s.invoke_api", "77");
                Analytics.report(event, par);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new PayResult(payId, code, message, orderId, null);
    }

    /**
     * Adds the game name as body to the common base params.
     */
    @Override
    protected RequestParams buildRequestParams(String payId, PayOrder rechargeInfo) {
        RequestParams params = super.buildRequestParams(payId, rechargeInfo);

        // Complete added fields:
        // body
        params.put("body", RechargeSettings.getInstance().getGameName());

        return params;
    }

    /**
     * Returns true in both branches: when the base class handled the payment, or after the order
     * is submitted. The outcome arrives later through the callback.
     */
    @Override
    public boolean startPayment() {
        if (super.startPayment())
            return true;

        // Build params to get ready to submit.
        final RequestParams params = buildRequestParams(String.valueOf(payId), rechargeInfo);
        // Request order.
        final OrderSubmitter<JSONObject> submitter = new OrderSubmitter<JSONObject>(
                activity,
                new PayRequest(params),
                new OrderSubmitter.ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int code, String message, JSONObject data) {
                        if (success) {
                            // orderId must be set before recordOrder and launchAlipay, because
                            // recording, clearing and the SMS timer page all read it.
                            orderId = data.optString("order");
                            // Record order.
                            recordOrder();
                            // Launch alipay to pay.
                            launchAlipay(data);
                        } else {
                            reportOrderFailure(params, data, code);
                            // Handle pay result. Show related error if order failed.
                            if (code == 4002)
                                AlipayPayment.this.onPayResult(PayResult.REPEAT_MARK);
                            else
                                showOrderError(message);
                        }
                    }
                });
        submitter.submitWithOrderId(getStringRes("m4399_rec_on_processing"));

        return true;
    }

    protected void launchAlipay(JSONObject data) {
        String finalOrder = buildSignedParams(data);

        Runnable payRunnable = new AlipayRunnable(finalOrder);

        // pay waits for the SDK to finish, so it runs on its own thread. The result is posted back
        // through resultHandler.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private class AlipayRunnable implements Runnable {
        public AlipayRunnable(String signedParams) {
            AlipayPayment.this.signedParams = signedParams;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(activity);
            Logger.logVerbose("Alipay SDK Version: " + alipay.getVersion());
            String result = alipay.pay(signedParams, true);

            resultHandler.obtainMessage(1, result).sendToTarget();
        }
    }

    /**
     * Created by the field initializer without an explicit Looper, so it is bound to the looper of
     * the thread that constructs this payment.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        private synchronized void handleResult(final String result) {
            PayResult res = parseResult(result);

            if (res.getCode() != 6001)
                showSmsTimer();
            else {
                // Delete the order.
                clearOrder();

                onPayResult(PayResult.CANCELED);
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1)
                handleResult((String) msg.obj);
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });
}
