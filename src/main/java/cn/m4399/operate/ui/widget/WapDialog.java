/*
 * A full-screen dialog that shows a web page in a WebView, with a nav bar and a progress bar.
 * onCreate configures the WebView, enables JavaScript and exposes UserJsBridge to pages as
 * operateSDK, then loads the given url. The page client records each started page in pageUrl. The
 * bridge uses pageUrl to give the user's uid, token and client id only to pages on the dialog's
 * own host or the SDK server's host. Back walks the page history before closing, and detaching
 * destroys the WebView.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.util.ToastUtils;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONStringer;

public class WapDialog extends Dialog {
    private String url;
    private SmoothProgressBar progressBar;
    private WebView webView;
    /** The page now shown, set from the page callbacks; the bridge reads it off the UI thread. */
    private volatile String pageUrl;

    public WapDialog(@NonNull Context context, String url) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.url = url;
    }

    /**
     * Wipes history, form data, cache and every cookie; cookie acceptance is switched on first,
     * and cookies are cleared even when no WebView exists yet.
     */
    private void clearWebData() {
        if (this.webView != null) {
            this.webView.clearHistory();
            this.webView.clearFormData();
            this.webView.clearCache(true);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("m4399_ope_fragment_webview"));
        this.progressBar = (SmoothProgressBar) findViewById(ResourceHelper.getIdId("smooth_progressbar"));
        this.webView = (WebView) findViewById(ResourceHelper.getIdId("webview_browser"));
        CommonNavView navView = (CommonNavView) findViewById(ResourceHelper.getIdId("webview_nav"));
        // The nav bar's left item acts like the hardware back key; the nav bar's right side and
        // the layout's own back button are hidden.
        navView.hideRightLayout();
        navView.setLeftText(ResourceHelper.getString("m4399_ope_back"));
        navView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                WapDialog.this.onBackPressed();
            }

            @Override
            public void onRightClick() {
            }
        });
        findViewById(ResourceHelper.getIdId("webview_back_btn")).setVisibility(View.GONE);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Pages reach the bridge as window.operateSDK; isOwnPage limits what it returns.
        this.webView.addJavascriptInterface(new UserJsBridge(), "operateSDK");
        WebSettings ws = this.webView.getSettings();
        ws.setUserAgentString(ws.getUserAgentString() + " 4399android 4399OperateSDK");
        ws.setSupportZoom(true);
        ws.setDomStorageEnabled(true);
        // The cache is not used, so every load goes to the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // setMixedContentMode exists from API 21, the level after KITKAT_WATCH; it blocks http
        // content inside https pages.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                String errorTitle = DeviceManager.getInstance().getContext().getResources().getString(ResourceHelper.getStringId("m4399_ope_web_error_title"));
                // The error page is recognised only by its title matching the localised error
                // string; a toast then shows, and the WebView steps back, or the dialog closes
                // when there is no history.
                if (errorTitle.equals(title)) {
                    ToastUtils.showToast(DeviceManager.getInstance().getContext(), ResourceHelper.getString("m4399_ope_error_known"));
                    if (WapDialog.this.webView.canGoBack()) {
                        WapDialog.this.webView.stopLoading();
                        WapDialog.this.webView.goBack();
                    } else {
                        WapDialog.this.dismiss();
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WapDialog.this.progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100, so the bar hides once a page reports 100; nothing
                // here shows it again for later loads.
                if (newProgress > 99) {
                    WapDialog.this.progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at each page start, so isOwnPage judges the page now loading and not
                // only the first url.
                WapDialog.this.pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });
        if (this.url != null) {
            this.webView.loadUrl(this.url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the page history first; the dialog closes only when there is no page
        // to return to.
        if (this.webView == null || !this.webView.canGoBack()) {
            dismiss();
        } else {
            this.webView.goBack();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
        }
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        // Web data is cleared when a dismiss listener is set, not when the dialog is dismissed.
        clearWebData();
    }

    /** A page of the host the dialog opened, or of the SDK's own server. */
    private boolean isOwnPage(String page) {
        // Compares hosts case-insensitively, and a null page or a page with no host never matches.
        // For example, a page on url's host in different letter case passes, while a page on a
        // subdomain of that host does not.
        String host = page == null ? null : Uri.parse(page).getHost();
        return host != null && (host.equalsIgnoreCase(Uri.parse(this.url).getHost())
                || host.equalsIgnoreCase(Uri.parse(ApiConfig.gameGetUrl).getHost()));
    }

    public class UserJsBridge {
        public UserJsBridge() {
        }

        /** The user's uid and token, for pages of the dialog's own host only (else ""). */
        @JavascriptInterface
        public String getUser() {
            String userInfo = "";
            // Checked on each call, because the page can change after the bridge was added.
            if (!isOwnPage(WapDialog.this.pageUrl)) {
                return userInfo;
            }
            UserInfo user = DeviceManager.getInstance().getUserInfo();
            try {
                // Builds a JSON object with the keys uid, accessToken and clientId; on a JSON
                // error the empty string is returned.
                userInfo = new JSONStringer().object().key("uid").value(user.getUid()).key("accessToken").value(user.getAccessToken()).key("clientId").value(DeviceManager.getInstance().getGameInfo().getClientId()).endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userInfo;
        }
    }
}
