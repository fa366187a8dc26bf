/*
 * Default callbacks to which CustomWebFragment's PageClient and navigation bar forward page
 * events, each given the fragment first so one client can serve any page. Subclasses override only
 * what they need. Since onCancel falls through to onClose by default, overriding onClose alone
 * handles both closing and backing out.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Hears the page events of a CustomWebFragment. Every method may be overridden; the defaults let
 * the WebView load every URL and do nothing else, except that cancelling (backing out of the
 * first page) closes the page.
 */
public class BaseWebClient {

    /**
     * @return true when the URL was handled here and must not be loaded by the WebView.
     */
    public boolean shouldOverrideUrl(CustomWebFragment fragment, WebView view, String url) {
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
    }

    public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode,
                                String description, String failingUrl) {
    }

    /**
     * The user backed out of the first page.
     */
    public void onCancel(CustomWebFragment fragment) {
        onClose(fragment);
    }

    /**
     * The user closed the page.
     */
    public void onClose(CustomWebFragment fragment) {
    }
}
