/*
 * Shared flow for SMS and SDK channels: pay gates the base pay behind a permission request, and
 * startPayment submits the order. On success, startPayment stores and records the order id before
 * handing the response to the subclass's onOrderCreated. Subclasses supply only onOrderCreated;
 * request building, failure reporting and the 4002 repeat case are common here. Amounts are
 * checked by SerialValidator, while checkPayEnabled always allows the payment.
 */
package app.pay.sdk.ext;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import app.core.channel.BasePayment;
import app.core.pay.OrderSubmitter;
import app.recharge.query.PayRequest;
import app.recharge.validate.SerialValidator;

import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.json.JSONObject;

/**
 * Base for channels that send SMS or call a payment SDK. It asks for SEND_SMS first, then submits
 * the order and passes the server's response to onOrderCreated.
 */
public abstract class SdkBasePay extends BasePayment {

    public SdkBasePay(FragmentActivity activity, int id) {
        super(activity, id);
        validator = new SerialValidator();
    }

    @Override
    public void pay(final PayOrder order, final PayCallback callback) {
        // The permission is requested against the activity held by DeviceManager, which need not
        // be the activity this payment was built with.
        final Activity activity = DeviceManager.getInstance().getActivity();

        DeviceManager.getInstance().getPermissionManager().requestPermission(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                // Only a granted permission reaches the base pay. On denial or quit, just a toast
                // is shown, and the callback given here is not called.
                SdkBasePay.super.pay(order, callback);
            }

            @Override
            public void onDenied() {
                Toast.makeText(activity,
                        ResourceHelper.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onQuit() {
                Toast.makeText(activity,
                        ResourceHelper.getString("m4399_rationale_sms_pay"), Toast.LENGTH_SHORT).show();
            }
        }, ResourceHelper.getString("m4399_rationale_sms_permission"), Manifest.permission.SEND_SMS);
    }

    @Override
    protected boolean checkPayEnabled() {
        // Replaces the base check with an unconditional true for these channels.
        return true;
    }

    @Override
    protected boolean startPayment() {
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
                            // optString gives "" when order is missing, so orderId is not null
                            // after this.
                            orderId = data.optString("order");
                            recordOrder();

                            onOrderCreated(data);
                        } else {
                            reportOrderFailure(request, data, error);

                            if (error == 4002) {
                                onPayResult(PayResult.REPEAT_MARK);
                            } else {
                                // The server's message is shown as it is.
                                showOrderError(message);
                            }
                        }
                    }
                }).submitWithOrderId(getStringRes("m4399_rec_on_processing"));

        return true;
    }

    protected abstract void onOrderCreated(JSONObject orderInfo);

}
