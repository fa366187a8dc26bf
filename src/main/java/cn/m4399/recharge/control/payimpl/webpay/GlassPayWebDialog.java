package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlassPayWebDialog extends DialogFragment {
    private PayCallback callback;
    private View rootView;
    private FtnnProgressDialog progressDialog;
    private boolean finished = false;
    private boolean launchPending;
    private String pendingUrl;

    /**
     * The URL travels in the fragment arguments so it survives recreation of the fragment;
     * initWebView reads it back from there.
     */
    public static GlassPayWebDialog newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        GlassPayWebDialog dialog = new GlassPayWebDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebView mWebView = (WebView)rootView.findViewById(ResourceHelper.getIdId("pay_webview"));
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        mWebView.setWebViewClient(new GlassPayWebClient());

        // The WebView stays invisible here; only its navigation events matter, and the progress
        // dialog is what the user sees.
        mWebView.setVisibility(View.INVISIBLE);

        String referer = "http://pay.example";
        final Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Referer", referer);
        // getArguments() is non-null only when the dialog was created through newInstance.
        mWebView.loadUrl(getArguments().getString("url"), additionalHeaders);
    }

    /**
     * Whether the url contains the text (StringUtils.matches takes a whole-input regex first, so it
     * never matched a url here).
     */
    private boolean urlMatches(String url, String match) {
        // A null url never matches.
        return url != null && url.contains(match);
    }

    private class GlassPayWebClient extends WebViewClient {
        private void finishLoading(WebView webView) {
            webView.stopLoading();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismissAllowingStateLoss();
            // With finished set, any later onPageStarted ends at once and onCancel does not report
            // a cancellation.
            finished = true;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            if (finished) {
                finishLoading(view);
                return;
            }

            if (urlMatches(url, "pay_info_display.php")) {
                callback.onResult(4000, PayResult.messageFor(4000));
                finishLoading(view);
            }
            else {
                String tip = ResourceHelper.getString("m4399_rec_launching_wxapp");
                if (progressDialog != null && !progressDialog.isShowing()) {
                    // Only the instance created in onCreateView passes this check, the first time.
                    // The showing dialog returned here replaces it, so later page starts do not
                    // open another. After finishLoading nulls it, no dialog is shown.
                    progressDialog = FtnnProgressDialog.show(getActivity(), tip);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Cancelling the handler makes the load fail instead of proceeding past the
            // certificate error.
            handler.cancel();
        }

        /**
         * A "weixin://" URL cannot be loaded by the WebView, so it is handed to the
         * system as an intent; any other failure, or no app to take the intent, ends the payment.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.logVerboseFormat("%s, %s", description, failingUrl);

            if (failingUrl.startsWith("weixin://")) {
                // With no action set, the intent resolves on its URI alone; if no activity takes
                // it, startActivity throws and the catch block reports the failure.
                Intent intent = new Intent();
                try {
                    intent.setData(Uri.parse(failingUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    JSONObject event = new JSONObject();
                    try {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            event.put("params", bundle.toString());
                        }
                        event.put("reason", e.toString());

                        Analytics.report("pay.third.wechat.launch_app", event);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    callback.onResult(7001, ResourceHelper.getString("m4399_rec_wx_pay_failed_miss_protocol"));
                    finishLoading(view);
                    return;
                }

                // The result is deferred: onResume runs when the user comes back from the launched
                // app, and it reports the redirect.
                pendingUrl = failingUrl;
                launchPending = true;
            } else {
                JSONObject event = new JSONObject();
                try {
                    RequestParams params = new RequestParams();
                    // The analytics event carries the error code, the description and the URL
                    // together as one string.
                    params.put("statusCode", errorCode);
                    if (description != null) {
                        params.put("errorResponse", description);
                    }
                    params.put("url", failingUrl);
                    event.put("response", params.toString());
                    Analytics.report("pay.third.wechat.request_scheme", event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onResult(7001, ResourceHelper.getString("m4399_rec_wx_pay_failed_miss_protocol"));
                finishLoading(view);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The translucent full-screen theme without a title lets the page cover the screen, and
        // because the dialog is not cancelable, back presses do not dismiss it.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // When the activity is unavailable, no WebView is set up, rootView stays null and nothing
        // loads.
        if (ActivityStateChecker.isUnavailable(getActivity())) {
            return super.onCreateView(inflater, container, state);
        }

        rootView = inflater.inflate(ResourceHelper.getLayoutId("m4399_rec_page_pay_web"), container, false);
        // This dialog is created here but not shown; onPageStarted shows the real one.
        progressDialog = new FtnnProgressDialog(getActivity());
        initWebView();
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel that arrives after a result was already reported is not passed on as a second
        // outcome.
        if (!finished) {
            callback.onCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses whichever progress dialog is still held, so it does not outlive the fragment's
        // view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (launchPending) {
            dismissAllowingStateLoss();
            callback.onRedirect(pendingUrl);
        }
    }
}
