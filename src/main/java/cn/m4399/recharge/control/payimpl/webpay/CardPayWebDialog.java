/*
 * Full-screen, non-cancellable dialog fragment that loads the url given to newInstance in a
 * WebView and watches each page start to end the payment. A url containing "pay_info_display.php"
 * reports code 4000 to the PayCallback, one containing "ac=display" hands the url to onRedirect,
 * and a load error reports 7001. Each of these then stops loading, drops the progress dialog and
 * dismisses. setCallback has to come before the page loads, because every one of these paths calls
 * the callback directly. The finished flag keeps later page starts and onCancel from reporting
 * again.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class CardPayWebDialog extends DialogFragment {
    private PayCallback callback;
    private View rootView;
    /**
     * Created unshown in onCreateView. The first ordinary page start replaces it with a shown one,
     * and finishLoading sets it to null so no later start shows another.
     */
    private FtnnProgressDialog progressDialog;
    /**
     * Becomes true only in finishLoading, after the callback has had its result.
     */
    private boolean finished = false;

    public static CardPayWebDialog newInstance(String url) {
        Bundle args = new Bundle();
        // The url travels in the arguments Bundle, and initWebView reads it back with getArguments
        // when the view is built.
        args.putString("url", url);
        CardPayWebDialog dialog = new CardPayWebDialog();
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

        mWebView.setWebViewClient(new CardPayWebClient());

        // The page loads and runs while the WebView is INVISIBLE.
        mWebView.setVisibility(View.INVISIBLE);

        mWebView.loadUrl(getArguments().getString("url"));
    }

    /**
     * Whether the url contains the text (StringUtils.matches takes a whole-input regex first, so it
     * never matched a url here).
     */
    private boolean urlMatches(String url, String match) {
        return url != null && url.contains(match);
    }

    private class CardPayWebClient extends WebViewClient {
        private void finishLoading(WebView webView) {
            // Stopping first keeps the current load from going on. dismissAllowingStateLoss still
            // dismisses when the result comes after the activity saved its state, and finished is
            // set last.
            webView.stopLoading();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            dismissAllowingStateLoss();
            finished = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.logVerbose("onPageStarted: " + url);
            // Once a result has been reported, any further page start only stops loading and
            // dismisses again; it never calls the callback a second time.
            if (finished) {
                finishLoading(view);
                return;
            }

            // intercept recharge result
            if (urlMatches(url, "pay_info_display.php")) {
                callback.onResult(4000, PayResult.messageFor(4000));
                finishLoading(view);
            }
            // intercept resolver
            else if (urlMatches(url, "ac=display")) {
                callback.onRedirect(url);
                finishLoading(view);
            }
            else {
                String tip = ResourceHelper.getString("m4399_rec_on_recharging");
                // Example: the first ordinary start finds the unshown dialog from onCreateView and
                // shows a new one in its place. A second start finds it showing and does nothing.
                // After finishLoading the field is null, so no dialog appears.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog = FtnnProgressDialog.show(getActivity(), tip);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load of the page with the certificate error is refused. Unlike onReceivedError,
            // nothing is reported to the callback and the dialog is not dismissed.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // 7001 with the failed-online-pay text; the failing url and description are not passed
            // on.
            callback.onResult(7001, ResourceHelper.getString("m4399_rec_result_failed_pay_online"));
            finishLoading(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title-less, translucent and full screen. Not cancellable, so back presses and outside
        // touches do not dismiss it.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // With no usable activity, the default view is returned, rootView and progressDialog stay
        // null, and no page is loaded.
        if (ActivityStateChecker.isUnavailable(getActivity())) {
            return super.onCreateView(inflater, container, state);
        }

        rootView = inflater.inflate(ResourceHelper.getLayoutId(
                "m4399_rec_page_pay_web"), container, false);
        progressDialog = new FtnnProgressDialog(getActivity());
        initWebView();
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports a cancel only when no result has been reported yet.
        if (!finished) {
            callback.onCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog may still be showing when the view goes, for example after an ordinary page
        // start, so it is dismissed here as well.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }
}
