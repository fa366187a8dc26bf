/*
 * Pays through a wallet app opened by a custom-scheme link. It first checks that some installed
 * app can open a fixed mqqapi link. It then submits the order to the server and, on success, opens
 * the link the server returns with an intent pinned to one package. The order id from the response
 * is stored and recorded before the app is launched, and two seconds after launch the base class's
 * SMS timer is shown. Server failures go to failure reporting: error 4002 ends with the repeat
 * result, and any other error shows a generic communication error.
 */
package app.core.channel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import app.core.pay.OrderSubmitter;
import app.recharge.query.PayRequest;
import app.recharge.validate.AmountValidator;

import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class QqWalletPay extends BasePayment {

    public QqWalletPay(FragmentActivity activity, int id) {
        super(activity, id);
        validator = new AmountValidator();
    }

    // Checks whether an installed app can handle the QQ wallet scheme
    private boolean isQqWalletInstalled() {
        // Only resolvability matters here. resolveActivity returns null when no installed activity
        // handles this scheme, so this check launches nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqapi://forward/url?src_type=web&style=default&=1&version=1&url_prefix=aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQzOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfanVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI="));
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    @Override
    public boolean startPayment() {
        // When the base returns true, this method returns true at once and no order is submitted.
        if (super.startPayment()) {
            return true;
        }

        if (!isQqWalletInstalled()) {
            Toast.makeText(activity,
                    ResourceHelper.getString("m4399_rec_qq_wallet_not_support"),
                    Toast.LENGTH_SHORT).show();
            // Returns true even though nothing was paid, so after the toast the caller sees the
            // request as handled.
            return true;
        }

        final RequestParams request = buildRequestParams(String.valueOf(payId), rechargeInfo);
        new OrderSubmitter<JSONObject>(activity, new PayRequest(request),
                new OrderSubmitter.ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean isSuccess, int error, String message,
                                         JSONObject data) {
                        if (isSuccess) {
                            // orderId is set before recordOrder and launchQqWallet run, so both
                            // see the new order.
                            orderId = data.optString("order");
                            recordOrder();

                            launchQqWallet(data);
                        } else {
                            reportOrderFailure(request, data, error);

                            if (error == 4002) {
                                onPayResult(PayResult.REPEAT_MARK);
                            } else {
                                // The server's message is not shown; every error other than 4002
                                // gets the same generic text.
                                String msg = getStringRes("m4399_rec_result_server_communication_error");
                                showOrderError(msg);
                            }
                        }
                    }
                }).submitWithOrderId(getStringRes("m4399_rec_on_processing"));

        // The result arrives later through the callback, so true here only means the request was
        // taken over.
        return true;
    }

    protected void launchQqWallet(JSONObject data) {
        // A missing response, or a url that does not start with mqqapi, stops here with the
        // generic error instead of firing an intent. An absent url counts as failing, because it
        // reads as the empty default.
        if (data == null ||
                !data.optString("url", "").startsWith("mqqapi")) {
            String msg = getStringRes("m4399_rec_result_server_communication_error");
            showOrderError(msg);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
        // Pinning the package means that, on a device without it, startActivity throws
        // ActivityNotFoundException, which the catch below handles.
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            // Posting through a handler on the main looper shows the SMS timer two seconds after
            // launch, on the UI thread, whatever thread called this.
            Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSmsTimer();
                }
            }, 2000);
        } catch (Exception e) {
            JSONObject payResultJson = new JSONObject();
            try {
                // No extras were put on this intent, so getExtras returns null and only the reason
                // is reported.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    payResultJson.put("params", bundle.toString());
                }
                payResultJson.put("reason", e.toString());
                Analytics.report("pay.third.qq.launch_app",payResultJson);
            } catch (JSONException j) {
                j.printStackTrace();
            }

            e.printStackTrace();
            ToastUtils.show(activity, ResourceHelper.getString("m4399_rec_qq_wallet_not_support"));
        }
    }

    public static class QqWalletPayFactory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new QqWalletPay(activity, payId);
        }
    }
}
