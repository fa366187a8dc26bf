/*
 * Intercepts navigation in the login web view for LoginActivity. Any URL starting with the OAuth
 * callback address is fetched with a GET instead of being loaded, and a response code of 100 or
 * 101 is handed to the activity's LoginUrlHandler before the activity closes. Each page start
 * restarts a 60-second UrlInterceptTimer, and load errors either show an error page or fall back
 * to the backup URL.
 */
package cn.m4399.operate.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.ui.fragment.BaseWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.operate.util.ToastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 自定义WebViewClient 添加URL拦截代码，拦截是否要退出webview
 */
class LoginWebClient extends BaseWebClient {
    /**
     * The owning activity, whose urlHandler, webFragment, URLs and timer this client reads and
     * replaces.
     */
    final LoginActivity activity;

    LoginWebClient(LoginActivity context) {
        activity = context;
    }

    /**
     * Requests the callback URL directly; optString gives an empty string for a missing code, so
     * such responses only log an error. urlHandler is created when absent so parseLoginResponse
     * always has a target before the activity finishes.
     */
    private void fetchLoginUrl(String from) {
        new PayHttpClient().get(from, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose(" response: " + response);
                if (response.optString("code").equals("100") || response.optString("code").equals("101")) {
                    if (activity.urlHandler == null) {
                        activity.urlHandler = new LoginUrlHandler();
                    }
                    activity.urlHandler.parseLoginResponse(response.toString());
                    activity.finish();
                } else {
                    Logger.logError(" response: " + "code is not 100 or 101");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Both failure overloads show the same network error toast and leave the activity
                // open.
                ToastUtils.show(activity, ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ToastUtils.show(activity, ResourceHelper.getString("m4399_ope_verify_network_err_text"));
            }
        });
    }

    /**
     * Swaps the web fragment in framelayout for a NetworkFragment that carries the error type,
     * title and container, with the web fragment as its target.
     */
    private void showErrorPage(int error) {
        android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        NetworkFragment errorPage = new NetworkFragment();
        errorPage.setTargetFragment(activity.webFragment);
        Bundle args = new Bundle();
        args.putInt("error_type", error);
        args.putString("nav_title", ResourceHelper.getString("m4399_ope_login_title"));
        args.putInt("container_id", ResourceHelper.getIdId("framelayout"));
        errorPage.setArguments(args);
        transaction.replace(ResourceHelper.getIdId("framelayout"), errorPage);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean shouldOverrideUrl(CustomWebFragment webFragment, WebView view, String url) {
        // Returning true stops the web view from loading the callback URL itself.
        if (url.startsWith(ApiConfig.oauthCallbackUrl)) {
            fetchLoginUrl(url);
            return true;
        } else {
            return super.shouldOverrideUrl(webFragment, view, url);
        }
    }

    @Override
    public void onPageStarted(CustomWebFragment webFragment, WebView view, String url, Bitmap favicon) {
        if (activity.interceptTimer != null) {
            activity.interceptTimer.cancel();
        }
        // 60 * 1000 gives a 60000 ms countdown with 1000 ms ticks; the next page start cancels
        // this timer before replacing it.
        activity.interceptTimer = new UrlInterceptTimer(this , 60 * 1000, 1000, url);
        activity.interceptTimer.start();
        // Callback URLs that reach this point are fetched here as well and skip the base handler.
        if (url.startsWith(ApiConfig.oauthCallbackUrl)) {
            fetchLoginUrl(url);
        } else {
            super.onPageStarted(webFragment, view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(CustomWebFragment webFragment, WebView view, String url) {
        super.onPageFinished(webFragment, view, url);
    }

    @Override
    public void onReceivedError(CustomWebFragment webFragment, WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webFragment, view, errorCode, description, failingUrl);
        // A proxy failure shows the error page. Separately, a failure of the login page itself
        // loads backupUrl when it differs from loginUrl (a failing backup page is not reloaded
        // over and over).
        if (description.equals("net::ERR_PROXY_CONNECTION_FAILED")) {
            showErrorPage(3);
        }
        if (activity.loginUrl.equals(failingUrl) && !activity.loginUrl.equals(activity.backupUrl)) {
            view.loadUrl(activity.backupUrl);
        }
    }

    @Override
    public void onCancel(CustomWebFragment webFragment) {
        // A cancel from the fragment ends the login with failure code 18.
        activity.finishWithResult(false, 18, null);
    }
}
