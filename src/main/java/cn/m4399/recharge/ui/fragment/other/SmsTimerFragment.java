/*
 * Shows a countdown page for an SMS payment order and polls the server for that order's result.
 * initData chooses the channel, pay item, order id and countdown length. onStart starts an
 * InquiryTimer, and each of its ticks sends one HTTP inquiry, takes 1000 ms off timeLeft and
 * refreshes the seconds shown. The PayResultListener receives a result in one of three ways: a
 * confirmed success (9000), a failed or empty inquiry once timeLeft is zero (7003), or the timer
 * finishing (a channel-dependent code). resultSent limits the listener to one call, and
 * setResultListener must come before onStart because no path checks the listener for null.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.pay.PayTypeRegistry;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.PayResultListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class SmsTimerFragment extends BaseFragment {
    /**
     * Page id from getPage; it selects the pay item, the countdown length and the timeout result
     * code.
     */
    private int payChannel;
    private PayItem payItem;
    private String orderId;
    private InquiryTimer countDownTimer;

    /**
     * timeLeft drops by 1000 on each tick and drives both polling and the seconds shown.
     * durationMillis is the full duration set in initData.
     */
    private long timeLeft;
    private long durationMillis;
    /**
     * Set once any inquiry returns a non-null JSON body; only the channel 39 branch of
     * buildTimeoutResult reads it.
     */
    private boolean queried;
    private PayResultListener resultListener;
    /**
     * Guards every path that calls resultListener, so at most one result is delivered.
     */
    private boolean resultSent;

    private void initNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(payItem.info.title);
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    private void updateTimerText() {
        TextView leftTimeText = (TextView) findView("left_time_text");
        // Shows whole seconds left. For example, timeLeft 57000 gives "57", inserted into the
        // timer string and coloured by the span.
        if (leftTimeText != null && hasTimeLeft()) {
            leftTimeText.setVisibility(View.VISIBLE);
            leftTimeText.setText(StringUtils.formatWithStyles(
                    String.valueOf(timeLeft / 1000),
                    getStringRes("m4399_rec_duanxin_timer"),
                    new CharacterStyle[]{new ForegroundColorSpan(0xffff7f17)}));
        }
    }

    /**
     * Tests the configured duration, not timeLeft, so it is true for any duration above 1 ms.
     */
    private boolean hasTimeLeft() {
        return durationMillis > 1;
    }

    private void inquirePayResult() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The order id is inserted into the query as it is, after ac=display.
        String url = String.format("%s?ac=display&porder=%s", ApiConfig.PAY_NOTIFY_URL, orderId);
        Logger.logVerbose("inquiryPayResult, url: " + url);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.logVerbose(String.format("inquiryPayResult, onSuccess: [ statusCode=%s, response=%s]", statusCode, jsonObject));
                // A null body is handled like a failed request; reportTimeout acts only once the
                // countdown has reached zero.
                if (jsonObject == null) {
                    reportTimeout();
                    return;
                }
                handleInquiryResult(jsonObject);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.logVerbose(String.format("inquiryPayResult, onFailure: [ statusCode=%s, errorResponse=%s]", statusCode, errorResponse));
                // Both failure overloads, one with a JSON error body and one with a plain string
                // body, go to reportTimeout.
                reportTimeout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.logVerbose(String.format("inquiryPayResult, onFailure: [ statusCode=%s, responseString=%s]", statusCode, responseString));
                reportTimeout();
            }
        });
    }

    private void handleInquiryResult(JSONObject response) {
        // Set before any field is checked, so any parsed response counts as an answer.
        queried = true;
        // Success needs upstat 1, order_stat "1" and stat "success". Any other combination returns
        // without reporting, and the timer polls again. For example, upstat 1 with order_stat "0"
        // returns here.
        if (response.optInt("upstat") == 1) {
            if (!response.optString("order_stat").equals("1")
                    || !response.optString("stat").equals("success")) {
                return;
            }
            // Cancelling first stops onFinish from sending a timeout result after the success.
            countDownTimer.cancel();
            PayResult result = new PayResult(payChannel, 9000, getResultMessage(9000), orderId, "");
            if (!resultSent) {
                resultListener.onResult(result);
                resultSent = true;
            }
        }
    }

    // Reports a failed inquiry once the countdown has run out
    private void reportTimeout() {
        // timeLeft reaches zero only after the last counted tick, so failures before then are
        // ignored while polling goes on.
        if (timeLeft <= 0 && !resultSent) {
            PayResult result = new PayResult(payChannel, 7003, getResultMessage(7003), orderId, getSmsHint());
            resultListener.onResult(result);
            resultSent = true;
        }
    }

    private String getSmsHint() {
        // The hint is the prefix string followed by the pay item's unknownError text.
        return getStringRes("m4399_rec_sms_hint_prefix") + payItem.info.unknownError;
    }

    private PayResult buildTimeoutResult() {
        PayResult payResult;
        // Channel 39 reports 6002 if any inquiry answered and 3002 with a no-response hint if none
        // did; every other channel reports 9002.
        if (payChannel == 39) {
            if (queried) {
                payResult = new PayResult(payChannel, 6002,
                        getStringRes("m4399_rec_result_inquriying_result"), orderId, getSmsHint());
            } else {
                payResult = new PayResult(payChannel, 3002,
                        getResultMessage(3002), orderId,
                        getStringRes("m4399_rec_sms_hint_prefix") + getStringRes("m4399_rec_result_no_response_result"));
            }
        } else {
            payResult = new PayResult(payChannel, 9002, getResultMessage(9002), orderId, getSmsHint());
        }

        return payResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When finishIfInvalid is true, the base view is returned and the layout, nav bar and
        // timer text setup are skipped.
        if (finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(getLayoutId("m4399_rec_page_duanxin_timer"), container, false);
        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        payChannel = getPage();
        payItem = PayTypeRegistry.getById(payChannel);
        orderId = getArguments().getString("porder");

        // Channels 39 and 54 poll for 3000 ms. Others use payItem.info.finishTime seconds, e.g. 60
        // gives 60000 ms. A zero time falls back to 15000 ms.
        if (payChannel == 39 || payChannel == 54) {
            durationMillis = 3 * 1000;
        } else {
            durationMillis = payItem.info.finishTime * 1000;
        }
        if (durationMillis == 0) {
            durationMillis = 3 * 5 * 1000;
        }

        // Set only here, so it carries its counted-down value across later onStart calls.
        timeLeft = durationMillis;
    }

    protected void initViews() {
        initNavBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new timer is built on every onStart with the full durationMillis, while timeLeft
        // keeps whatever it had counted down to.
        countDownTimer = new InquiryTimer(durationMillis, 1000L);
        countDownTimer.start();
    }

    /**
     * An inner class, so its callbacks read and change the fragment's timeLeft, resultSent and
     * listener directly.
     */
    private class InquiryTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and
         *                          {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public InquiryTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Delivers the channel's timeout result unless a success or a 7003 result has already
            // been sent.
            if (!resultSent) {
                resultListener.onResult(buildTimeoutResult());
                resultSent = true;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once timeLeft is zero, later ticks send no more requests and leave the text
            // unchanged.
            if (timeLeft > 0) {
                inquirePayResult();
                timeLeft -= 1000;
                updateTimerText();
            }
        }
    }

    /**
     * Must be called before onStart, because the timer and the inquiry callbacks call the listener
     * without a null check.
     */
    public void setResultListener(PayResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
