/*
 * Times a single page load for LoginWebClient, which starts one with the page URL on each page
 * start. Ticks are ignored; if the countdown runs out while the activity is not finishing, the URL
 * is reported to Analytics and the activity's current timer is cancelled.
 */
package cn.m4399.operate.ui.activity;

import android.os.CountDownTimer;

import cn.m4399.operate.device.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

class UrlInterceptTimer extends CountDownTimer {
    final LoginWebClient webClient;
    final String url;

    UrlInterceptTimer(LoginWebClient loginClient, long millisInFuture, long countDownInterval, String url) {
        super(millisInFuture, countDownInterval);
        this.webClient = loginClient;
        this.url = url;
    }

    public void onTick(long millisUntilFinished) {
        // nothing to do
    }

    @Override
    public void onFinish() {
        if (!webClient.activity.isFinishing()) {
            JSONObject data = new JSONObject();
            try {
                data.put("url", this.url);
                Analytics.report("login.web.intercept_url", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            webClient.activity.interceptTimer.cancel();
        }
    }
}
