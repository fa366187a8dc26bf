/*
 * Shows a web page in a dialog that appears only after the page has loaded. The constructor
 * creates the WebView, starts loading and prepares the dialog builder. buildDialog must then
 * create the dialog, because onPageFinished shows the dialog only if it already exists. If the
 * page finishes before buildDialog runs, nothing is shown. Links followed inside the page open in
 * an external activity instead of the WebView.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Dialog that shows a web page.
 */
public class WebPageDialog {
    private Context context = null;
    private BaseDialog.Builder dialogBuilder = null;
    private BaseDialog dialog = null;
    private WebView webView = null;
    private LinearLayout container = null;

    /**
     * Starts loading {@code "http://" + url}; the dialog is shown once the page has finished loading.
     */
    public WebPageDialog(Context context, String title, String url, boolean isCancelable) {
        this.context = context;
        // register layout view
        container = (LinearLayout) LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId("m4399_ope_dialog_contain_web_page"), null);
        // loading webview
        webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        WebSettings webSettings = webView.getSettings();
        // webview set support data storage
        webSettings.setDomStorageEnabled(true);
        // support the viewport meta tag
        webSettings.setUseWideViewPort(true);
        // support content reorganize
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The scheme is always prepended, so url must be a host and path without a scheme.
        url = "http://" + url;
        webView.loadUrl(url);

        // The WebView joins the container only once loading finishes, so the dialog never appears
        // with an empty page area.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (container != null && webView != null) {
                    container.addView(webView);
                }

                if (dialog != null) {
                    dialog.show();
                }
            }

            // Returning true stops the WebView from loading the link itself and hands it to
            // whatever activity handles ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
        });

        // The builder receives the container while it is still empty; the WebView is added to it
        // later in onPageFinished.
        dialogBuilder = new BaseDialog.Builder(context);
        dialogBuilder.setDismissableTitle(title, isCancelable)
                .setCancelable(isCancelable)
                .setContentView(container);
    }

    /**
     * The width comes from a dimension resource read through the application context held by
     * OperateCenter, and the height wraps the content. create only builds the dialog, and showing
     * it waits for the page to load.
     */
    public void buildDialog() {
        // dialog width from resources
        int dialogwidth = OperateCenter.getInstance().getConfig().getAppContext().getResources()
                .getDimensionPixelSize(ResourceHelper.getResId("m4399_rec_page_width", "dimen"));

        dialogBuilder.setSize(new Pair<Integer, Integer>(dialogwidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog = dialogBuilder.create();
    }
}
