/*
 * Shared flow for online payment channels. pay stores the order and navigator, aborts when the
 * channel is disabled or the validator refuses, locks any coupon, and then calls startPayment,
 * which subclasses override. The outcome reaches onPayResult either directly or through the SMS
 * timer page. onPayResult re-enables the launch history, records a success or pending type,
 * updates the cached order state, shows the result page, unlocks the coupon with a mapped code,
 * and notifies the controller's static listener on the main looper. validator must be set before
 * pay, because checkPayEnabled calls it.
 */
package app.core.channel;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import app.core.RechargeController;
import app.core.RechargeSettings;
import app.core.pay.LaunchHistory;
import app.core.pay.PayTypeRegistry;
import app.core.pay.SdkContext;
import app.order.cache.OrderManager;
import app.recharge.validate.PaymentValidator;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.device.Analytics;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.model.listener.PayResultListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class for all The payment methods that use online channels.
 */
public abstract class BasePayment {
    protected FragmentActivity activity;
    /**
     * Pushes the result and timer pages. It is set in beginPay, so it is null before pay is
     * called.
     */
    protected PayCallback navigator;
    /**
     * Left null here. A subclass sets it once the server accepts the order, and recordOrder,
     * clearOrder, onPayResult and showSmsTimer all use it.
     */
    protected String orderId;
    /**
     * Looked up once by payId. shouldAbort reads it without a null check, so payId must be
     * registered.
     */
    protected PayItem channelConfig;
    protected int payId;
    protected PayOrder rechargeInfo;

    /**
     * Not set here; a subclass assigns it in its constructor, as AlipayPayment does.
     */
    protected PaymentValidator validator;

    public BasePayment(FragmentActivity activity, int payId) {
        this.activity = activity;
        this.payId = payId;
        channelConfig = PayTypeRegistry.getById(payId);
    }

    public static int findResourceId(String resName, String resType) {
        return ResourceHelper.getIdentifier(resName, resType);
    }

    public static String getStringRes(String id) {
        return ResourceHelper.getString(id);
    }

    public static int getIdResource(String id) {
        return BasePayment.findResourceId(id, "id");
    }

    /**
     * With a coupon, startPayment runs only after the lock succeeds. A failed lock shows its
     * message and stops the payment, and the progress dialog is dismissed in both cases.
     */
    private void beginPay(PayOrder rechargeInfo, PayCallback navigator) {
        this.rechargeInfo = rechargeInfo;
        this.navigator = navigator;

        // Check whether current payment is valid, before action happens.
        if (shouldAbort())
            return;

        // Lock the coupon after it validated.
        CouponHelper couponHelper = this.rechargeInfo.couponHelper();
        if (this.rechargeInfo.getCoupon() != null) {
            final FtnnProgressDialog progress = FtnnProgressDialog.show(activity,
                    getStringRes("m4399_rec_coupon_consuming_message"));
            couponHelper.lockCoupon(this.rechargeInfo, new AsyncCallback() {
                @Override
                public void onResult(AsyncResult result) {
                    if (result.isSuccess())
                        startPayment();
                    else
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                }
            });

        } else
            startPayment();
    }

    /**
     * Posted to the main looper, so the host listener runs there whatever thread produced the
     * result. Pending results count as success.
     */
    private void notifyListener(final PayResult result) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = result.isSuccess() || result.isPending();
                RechargeController.resultListener.onRechargeResult(
                        isSuccess, result.getCode(), result.getMessage());
            }
        });
    }

    /**
     * Maps a pay code to the coupon unlock code: 9000 gives 0, 9001 or 9002 gives 3, 6001 gives 2,
     * and anything else gives 1. For example, a 4000 failure unlocks with 1.
     */
    private int mapResultCode(int code) {
        int codeForCoupon = 1;

        if (code == 9000)
            codeForCoupon = 0;
        else if (code == 9001 || code == 9002)
            codeForCoupon = 3;
        else if (code == 6001)
            codeForCoupon = 2;
        return codeForCoupon;
    }

    private void showResultPage(PayResult result) {
        Bundle args = new Bundle();
        args.putParcelable("pay_result", result);
        PayResultFragment page = new PayResultFragment();
        page.setArguments(args);
        navigator.pushFragment(page, payId);
    }

    protected boolean checkPayEnabled() {
        return validator.validate(activity, rechargeInfo, payId);
    }

    protected void showInstructions(String instructions) {
        String title = String.format(getStringRes("m4399_rec_mt_title"),
                getStringRes("m4399_rec_mt_channel"));

        ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_rec_dialog_instruction"), null);
        TextView instructionView = (TextView) layout.findViewById(
                getIdResource("instruction"));
        if (instructionView != null)
            instructionView.setText(StringUtils.formatHtml(instructions));

        BaseDialog.Builder builder = new BaseDialog.Builder(activity);
        builder
                .setContentView(layout)
                .setTitle(title)
                .setNegativeButton(getStringRes("m4399_rec_call_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    public void pay(PayOrder rechargeInfo, PayCallback navigator) {
        beginPay(rechargeInfo, navigator);
    }

    /**
     * The default returns false, meaning not handled. AlipayPayment calls super and goes on with
     * its own order only on false.
     */
    protected boolean startPayment() {
        return false;
    }

    /**
     * Returning true stops beginPay before any coupon lock. A disabled channel shows its shutdown
     * text in a dialog; a validator refusal returns without anything further here.
     */
    protected boolean shouldAbort() {
        // If the channel is disabled.
        if (channelConfig.isDisabled()) {
            showInstructions(channelConfig.info.shutdownText);
            return true;
        }

        // If the pay channel is disabled for the user.
        if (!checkPayEnabled())
            return true;

        return false;
    }

    protected void recordOrder() {
        OrderRecord orderModel = rechargeInfo.createRecord(String.valueOf(payId), orderId);
        OrderManager.getInstance().addOrder(orderModel);
    }

    protected void clearOrder() {
        OrderManager.getInstance().deleteOrder(orderId);
    }

    protected RequestParams buildRequestParams(String payId, PayOrder rechargeInfo) {
        // Mixes fields from the order and from RechargeSettings, so the settings must have been
        // built. jelock is always sent as 1.
        RequestParams params = new RequestParams();
        params.put("pay_type", payId);
        params.put("uid", rechargeInfo.getUid());
        params.put("uname", rechargeInfo.getUname());
        params.put("token", rechargeInfo.getToken());
        params.put("server", rechargeInfo.getServer());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("game_name", RechargeSettings.getInstance().getGameName());
        params.put("mark", rechargeInfo.getMark());
        params.put("pay_money", rechargeInfo.getMoney());
        params.put("jelock", "1");

        // Strip spaces from the subject.
        String productName = rechargeInfo.getSubject()
                .replace(" ", "")
                .replace(" ", "");
        params.put("subject", productName);

        // Sign.
        params.put("sdk_sign", rechargeInfo.sign(payId));

        // Device info & extra params.
        params.put("phone", SdkContext.getDeviceInfo());
        params.put("device", SdkContext.getInstance().getExtraParams());

        return params;
    }

    /**
     * A non-empty error is appended in full-width parentheses after the generic order-error text.
     */
    public void showOrderError(String error) {
        String message = getStringRes("m4399_rec_result_order_error");
        if (!StringUtils.isEmpty(error))
            message += "（" + String.format("%1$s", error) + "）";
        ToastUtil.show(activity, message, 2000);
    }

    /**
     * 9000 marks the cached order state 1, 9001 and 9002 leave it unchanged, and every other code
     * marks it 2; for example, a cancel (6001) becomes 2.
     */
    public void onPayResult(PayResult result) {
        LaunchHistory.setEnabled(true);

        updatePaymentState(result);

        int code = result.getCode();

        if (code == 9000) {
            OrderManager.getInstance().updateState(orderId, 1);
        } else if (code != 9001 && code != 9002) {
            OrderManager.getInstance().updateState(orderId, 2);
        }

        showResultPage(result);
        // The subclass hook runs after the result page is pushed and before the coupon is unlocked
        // and the listener is notified.
        onPayFinished();

        // update coupon info
        int codeForCoupon = mapResultCode(code);
        // Unlocking happens only when the order carries a coupon, matching the lock in beginPay.
        if (rechargeInfo.getCoupon() != null)
            rechargeInfo.couponHelper().unlockCoupon(rechargeInfo, codeForCoupon);

        notifyListener(result);
    }

    /**
     * If succeed or the order status is confusable, cache the payment history.
     *
     * @param result The payment result.
     */
    public void updatePaymentState(PayResult result) {
        if (result.isSuccess() || result.isPending()) {
            LaunchHistory.setType(result.getType());
            // This launch count is what launchRechargeActivity compares with zero when it chooses
            // between 67 and deducePayId.
            LaunchHistory.recordTimes();
        }
    }

    /**
     * Passes orderId to the timer page as porder. The page's result comes back through
     * onPayResult, so the page, not the caller, finishes the payment.
     */
    public void showSmsTimer() {
        Bundle args = new Bundle();
        args.putString("porder", orderId);
        SmsTimerFragment page = new SmsTimerFragment();
        page.setArguments(args);

        page.setResultListener(new PayResultListener() {
            @Override
            public void onResult(PayResult result) {
                BasePayment.this.onPayResult(result);
            }
        });

        navigator.pushResultFragment(page, payId);
    }

    public void onPayFinished() {
        // Does nothing by default.
    }

    /**
     * Sends the request params and the status code, plus the error body when present, as a
     * pay.order analytics event. A JSON error only prints a stack trace.
     */
    public void reportOrderFailure(RequestParams requestParams, JSONObject errorResp, int code) {
        JSONObject par = new JSONObject();
        try {
            par.put("params", requestParams.toString());
            RequestParams response = new RequestParams();
            response.put("statusCode", code);
            if (errorResp != null)
                response.put("errorResponse", errorResp.toString());
            par.put("response", response.toString());
            Analytics.report("pay.order", par);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResultMessage(int resultCode) {
        return PayResult.messageFor(resultCode);
    }

    /**
     * Creates a payment for an activity and a pay id; AlipayFactory is one implementation.
     */
    public interface PaymentFactory {
        BasePayment create(FragmentActivity activity, int payId);
    }
}
