/*
 * A navigation bar over a WebView that loads one URL and reports page events to a replaceable
 * BaseWebClient. The title, URL, client and JavaScript interfaces can be set at any time: values
 * set before the view exists are stored and applied in onCreateView, values set later go to the
 * live views at once. init copies URL, title and container into the arguments so that onCreate can
 * restore them after the framework recreates the fragment. A load error while the device has no
 * network swaps a NetworkFragment into the container.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web page with a navigation bar. The setters may be called before the fragment is attached:
 * the URL, the client and the JavaScript interfaces are kept and applied when the WebView is
 * made. Page events go to the BaseWebClient. Only one page is open at a time (isShowing).
 */
public class CustomWebFragment extends Fragment {
    /**
     * Static, so it is shared by every instance: set in onCreate and cleared in onDestroy of
     * whichever page runs them.
     */
    private static boolean showing;

    /**
     * Never null: setTitle turns null into "", so the bar and the arguments always get a string.
     */
    private String title = "";
    private String url;
    // When set, the bar's right button shows this text and goes back; otherwise it closes.
    private String backText;
    private boolean navigationVisible = true;
    private int containerId;
    private BaseWebClient webClient = new BaseWebClient();
    /**
     * Kept so the interfaces can be added to a WebView made later; insertion order is kept, and
     * adding a second object under the same name replaces the first.
     */
    private final Map<String, Object> jsInterfaces = new LinkedHashMap<String, Object>();

    private CommonNavView navView;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * True from the creation of a page until it is destroyed.
     */
    public static boolean isShowing() {
        return showing;
    }

    public static boolean isOpening() {
        return isShowing();
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        if (navView != null) {
            navView.setLeftText(this.title);
        }
    }

    public void setNavTitle(String title) {
        setTitle(title);
    }

    public void setNavigationVisible(boolean visible) {
        navigationVisible = visible;
        if (navView != null) {
            navView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setBackText(String text) {
        backText = text;
    }

    /**
     * The container the page lives in; a load error without network puts the network error page
     * there.
     */
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void setUrl(String url) {
        this.url = url;
        // An empty URL is stored but not loaded; before the view exists, onCreateView loads
        // whatever URL is stored.
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public void loadUrl(String url) {
        setUrl(url);
    }

    /**
     * Keeps URL, title and container in the arguments, so a page the framework makes again opens
     * the same URL.
     */
    public void init() {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putInt("container_id", containerId);
        setArguments(args);
    }

    public void setWebClient(BaseWebClient client) {
        // Null falls back to a default client, so webClient is never null when events arrive.
        webClient = client == null ? new BaseWebClient() : client;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        jsInterfaces.put(name, object);
        if (webView != null) {
            webView.addJavascriptInterface(object, name);
        }
    }

    public void addJsInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    /**
     * Null until the WebView is made.
     */
    public WebSettings getWebSettings() {
        return webView == null ? null : webView.getSettings();
    }

    /**
     * Goes back in the page's history; on the first page the client hears onCancel.
     */
    public void goBack() {
        // When there is no WebView yet, or it has no history, the press counts as leaving the
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            webClient.onCancel(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showing = true;
        Bundle args = getArguments();
        // A url still null means no setter ran on this instance, as when the framework recreated
        // it; the values saved by init are read back.
        if (url == null && args != null) {
            url = args.getString("url");
            setTitle(args.getString("title"));
            containerId = args.getInt("container_id");
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the activity is finishing, no views are made and every view field stays null.
        if (ActivityStateChecker.isActivityFinished(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View root = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_custom_web_fragment"), container, false);
        navView = (CommonNavView) root.findViewById(ResourceHelper.getIdId("webview_nav"));
        progressBar = (ProgressBar) root.findViewById(ResourceHelper.getIdId("webview_progress"));
        webView = (WebView) root.findViewById(ResourceHelper.getIdId("webview_browser"));

        navView.setLeftText(title);
        navView.setVisibility(navigationVisible ? View.VISIBLE : View.GONE);
        // Without backText the right button closes; with it, both buttons go back.
        navView.setRightButton(backText != null ? backText : ResourceHelper.getString("m4399_ope_close"));
        navView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                goBack();
            }

            @Override
            public void onRightClick() {
                if (backText != null) {
                    goBack();
                } else {
                    webClient.onClose(CustomWebFragment.this);
                }
            }
        });

        // JavaScript and DOM storage are on for every page, because the pages call the added
        // interfaces.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every kept interface is added before loadUrl, so the first page already sees them.
        for (Map.Entry<String, Object> entry : jsInterfaces.entrySet()) {
            webView.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        webView.setWebViewClient(new PageClient());

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // The WebView is stopped and destroyed, and the field nulled, so that later setters and
        // goBack skip it instead of touching a destroyed view.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        navView = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag here lets FragmentBuilders open a new page once this one is gone.
        super.onDestroy();
        showing = false;
    }

    private void showNetworkError() {
        // A container id of 0 means none was given, so there is nowhere to put the error page.
        if (containerId == 0 || ActivityStateChecker.isActivityFinished(getActivity())) {
            return;
        }
        NetworkFragment errorPage = new NetworkFragment();
        errorPage.setTargetFragment(this);
        Bundle args = new Bundle();
        args.putInt("error_type", 1);
        args.putString("nav_title", title);
        args.putInt("container_id", containerId);
        errorPage.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The error page replaces this fragment in the same container; commitAllowingStateLoss
        // lets the swap run even after the activity saved its state, where commit would throw.
        transaction.replace(containerId, errorPage);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hands the WebView's events to the current BaseWebClient.
     */
    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return webClient.shouldOverrideUrl(CustomWebFragment.this, view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress bar is null after onDestroyView, so late WebView events skip it.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            webClient.onPageStarted(CustomWebFragment.this, view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            webClient.onPageFinished(CustomWebFragment.this, view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            webClient.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
            // The client hears every error, but the network error page appears only when no
            // network is available.
            if (!DeviceHelper.isNetworkAvailable(getActivity())) {
                showNetworkError();
            }
        }
    }
}
