/*
 * Sends the order's payment SMS and waits for the system's send result. onOrderCreated registers a
 * receiver for the sent action, shows a progress dialog, starts a one-second tick and sends the
 * text to the number in the order response. Both the receiver's result and the timeout reach
 * onSendResult through one handler. onSendResult unregisters the receiver, closes the dialog and
 * stops the ticks, then shows the SMS timer on success or delivers a PayResult with the code.
 */
package app.pay.sdk.ext;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import app.core.channel.BasePayment;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONObject;

public class SmsPay extends SdkBasePay {

    public SmsPay(FragmentActivity activity, int id) {
        super(activity, id);
    }

    /**
     * Counts ticks of the wait; read together with smsSent by the tick handler.
     */
    private int retryCount = 0;

    private PendingIntent sentIntent;
    private BroadcastReceiver sentReceiver;

    private boolean smsSent = false;
    private FtnnProgressDialog progressDialog;
    // what 1: send result from the receiver (arg1), what 3: one-second tick while waiting for it
    private Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    onSendResult(msg.arg1);
                    break;
                }
                case 3: {
                    // The first tick comes at 1 s, and ticks 1 to 10 each bump retryCount and
                    // reschedule. The tick at about 11 s therefore finds retryCount 10 and times
                    // out with code 5. Once the receiver sets smsSent, the next tick stops the
                    // chain without rescheduling.
                    if (retryCount < 10) {
                        if (!smsSent) {
                            retryCount += 1;
                            timeoutHandler.sendEmptyMessageDelayed(3, 1000);
                        }
                    } else {
                        smsSent = true;
                        onSendResult(5);
                    }
                    break;
                }
            }
            return false;
        }
    });

    private void onSendResult(int resultCode) {
        unregisterSentReceiver();
        progressDialog.dismiss();
        // Removing pending ticks keeps a timeout from firing after a real result has been handled.
        timeoutHandler.removeMessages(3);

        switch (resultCode) {
            // Activity.RESULT_OK is the system's success code passed on by the receiver, 5 is the
            // timeout, and any other code, including 6 for a send exception, is a send error.
            case Activity.RESULT_OK: {
                onSmsSent();
                break;
            }

            case 5: {
                String msg = getStringRes("m4399_rec_result_send_sms_timeout");

                onPayResult(new PayResult(payId, resultCode, msg, orderId,
                        null));
                break;
            }

            default: {
                String msg = getStringRes("m4399_rec_sms_send_error");

                onPayResult(new PayResult(payId, resultCode, msg, orderId,
                        null));
                break;
            }
        }
    }

    protected void onSmsSent() {
        showSmsTimer();
    }

    @Override
    protected void onOrderCreated(JSONObject orderInfo) {
        registerSentReceiver();
        SmsManager smsManager = SmsManager.getDefault();
        progressDialog = FtnnProgressDialog.show(activity,
                getStringRes("m4399_rec_on_recharging"));

        try {
            // The tick starts before sendTextMessage, so a send that never reports back still
            // times out.
            timeoutHandler.sendEmptyMessageDelayed(3, 1000);
            smsManager.sendTextMessage(orderInfo.optString("phone_num"),
                    null, orderInfo.optString("order_msg"),
                    sentIntent, null);
        } catch (Exception e) {
            // A throw from sendTextMessage becomes code 6, which lands in the default send-error
            // branch.
            onSendResult(6);

            Logger.logWtf("An error occured when send sms, maybe system intercept it: " + e.getMessage());
        }
    }

    protected void registerSentReceiver() {
        Intent sentIntent = new Intent("SENT_SMS_ACTION");
        // Request code 0, flags 0; the PendingIntent broadcasts the same action the filter below
        // matches, which is how the send result reaches sentReceiver.
        this.sentIntent = PendingIntent.getBroadcast(activity, 0, sentIntent, 0);
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result code is passed on as it is: Activity.RESULT_OK (-1) or an SmsManager
                // error code.
                int resultCode = getResultCode();
                // Setting smsSent stops the tick chain at its next tick.
                smsSent = true;

                // The result code travels as arg1 of a what-1 message, so onSendResult runs on the
                // handler's looper in order with the ticks.
                timeoutHandler.obtainMessage(1, resultCode, 0).sendToTarget();
            }
        };
        IntentFilter filter = new IntentFilter("SENT_SMS_ACTION");
        activity.registerReceiver(sentReceiver, filter);
    }

    protected void unregisterSentReceiver() {
        // Skips unregistering when registerSentReceiver has not run.
        if (sentReceiver != null) {
            activity.unregisterReceiver(sentReceiver);
        }
    }

    public static class SmsPayFactory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new SmsPay(activity, payId);
        }
    }
}
