package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.ui.fragment.BaseWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The server's page where the player gets an activation code. The page hands the code over with
 * window.ActivationCode.onCode(code); the activity then returns it as the String extra "qrCode"
 * (RESULT_OK). Closing the page returns nothing.
 */
public class GetActivationCodeActivity extends FragmentActivity {
    private CustomWebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        setContentView(ResourceHelper.getLayoutId("m4399_ope_activity_common"));

        webFragment = new CustomWebFragment();
        webFragment.setTitle(ResourceHelper.getString("m4399_ope_activation_get"));
        webFragment.setUrl(ApiConfig.activationCodeUrl);
        webFragment.setContainerId(ResourceHelper.getIdId("framelayout"));
        webFragment.addJavascriptInterface(new CodeBridge(), "ActivationCode");
        webFragment.setWebClient(new BaseWebClient() {
            @Override
            public void onClose(CustomWebFragment fragment) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceHelper.getIdId("framelayout"), webFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        webFragment.goBack();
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
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    returnCode(code);
                }
            });
        }
    }
}
