/*
 * JavaScript bridge that reads a page's response text and passes only server error descriptions to
 * the listener. The whole text is lowercased before parsing, so both keys and description arrive
 * in lower case. Text that is not JSON, or that lacks either error key, produces no callback.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountJsHandler {

    private AccountJsListener listener;

    @JavascriptInterface
    @SuppressLint("DefaultLocale")
    public void checkResponse(String html) {
        if (html != null) {
            String lowerHtml = html.toLowerCase();
            JSONObject jsonObject = null;
            try {
                // Any parse failure leaves jsonObject null, and the null check below then skips
                // reporting.
                jsonObject = new JSONObject(lowerHtml);
            } catch (JSONException e) {
                // Not a JSON response, nothing to report
            }
            if (jsonObject != null) {
                try {
                    if (jsonObject.has("error")
                            && jsonObject.has("error_description")) {
                        // One call: each listener call pops a page of the caller.
                        String errInfo = jsonObject.getString("error_description");
                        listener.onMessage(errInfo);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setListener(AccountJsListener listener) {
        this.listener = listener;
    }
}
