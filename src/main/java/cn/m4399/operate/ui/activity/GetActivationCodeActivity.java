/*
 * Shows the server's activation-code page and turns the code the page reports into this activity's
 * result. createPage builds a CustomWebFragment with the title, the URL and a CodeBridge
 * registered under the name the page's script calls. CodeBridge.onCode hands the code to the main
 * thread, where returnCode sets RESULT_OK with the code and finishes.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The server's page where the player gets an activation code. The page hands the code over with
 * window.ActivationCode.onCode(code); the activity then returns it as the String extra "qrCode"
 * (RESULT_OK). Closing the page returns nothing.
 */
public class GetActivationCodeActivity extends CustomWebActivity {

    @Override
    protected CustomWebFragment createPage() {
        CustomWebFragment page = new CustomWebFragment();
        page.setTitle(ResourceHelper.getString("m4399_ope_activation_get"));
        page.setUrl(ApiConfig.activationCodeUrl);
        // The fragment keeps this object and adds it when it makes its WebView, so the bridge is
        // in place before the page starts loading.
        page.addJavascriptInterface(new CodeBridge(), "ActivationCode");
        return page;
    }

    void returnCode(String code) {
        Intent data = new Intent();
        data.putExtra("qrCode", code);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Called by the page on its own thread.
     */
    public class CodeBridge {
        @JavascriptInterface
        public void onCode(final String code) {
            // setResult and finish must run on the UI thread, so the code is posted to the main
            // looper rather than returned here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    returnCode(code);
                }
            });
        }
    }
}
