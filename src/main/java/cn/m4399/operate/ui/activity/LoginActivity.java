/*
 * Runs a login screen that takes one of two paths. When game info enables gamebox auth login and
 * the OAUTH action resolves to the expected package, it launches that app for a result and then
 * trades the returned refresh token for user info with an HTTP POST in ssoLogin. Otherwise it
 * hosts a CustomWebFragment that loads the login_url extra, with LoginWebClient intercepting URLs
 * and LoginUrlHandler exposed to page scripts. Fields loginUrl, backupUrl, interceptTimer,
 * webFragment and urlHandler are package-visible because LoginWebClient and UrlInterceptTimer read
 * or replace them.
 */
package cn.m4399.operate.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.LoginDispatcher;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.control.accountcenter.LoginUrlListener;
import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.fragment.BaseWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.util.ActivityStateChecker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PreferenceStore;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
    /**
     * Set from the intent only on the web path; LoginWebClient compares a failing URL against both
     * to decide whether to fall back to backupUrl.
     */
    String loginUrl;
    String backupUrl;
    /**
     * Replaced by LoginWebClient on every page start and cancelled in onDestroy so no countdown
     * outlives the screen.
     */
    CountDownTimer interceptTimer;
    /**
     * Created in ssoLogin, shown when the request starts and dismissed when it finishes.
     */
    private FtnnProgressDialog progressDialog;

    /**
     * True only when game info exists with the gamebox auth switch on and the OAUTH action
     * resolves to an activity in the expected package; a missing or differently packaged handler
     * sends onCreate down the web path.
     */
    private boolean isOauthAvailable() {
        if (DeviceManager.getInstance().getGameInfo() == null || !DeviceManager.getInstance().getGameInfo().isSwitchGameboxAuthLogin()) {
            return false;
        }
        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        ComponentName componentName = intent.resolveActivity(getPackageManager());
        return (componentName != null) && "com.m4399.gamecenter".equals(componentName.getPackageName());
    }

    /**
     * Exchanges the refresh token from the auth app for a login result, sending it with device
     * JSON built for the returned uid. A response with code 200 and a result object is applied to
     * the cached user info under the account type and finishes with code 16; any other response or
     * an HTTP failure finishes with code 17.
     */
    private void ssoLogin(String refreshToken, String uid, String type) {
        progressDialog = new FtnnProgressDialog(this, ResourceHelper.getString("m4399_ope_loading_page"));
        AsyncHttpClient ssoClient = new PayHttpClient();
        RequestParams extraParams = new RequestParams();
        extraParams.add("refresh_token", refreshToken);
        // 构建 device
        String deviceJson = DeviceManager.getInstance().buildDeviceJsonForUid(uid);
        extraParams.add("device", deviceJson);
        // Game info is non-null here because isOauthAvailable checked it before this path was
        // taken.
        if (DeviceManager.getInstance().getGameInfo().hasGuangzhouClient()) {
            extraParams.put("suid", DeviceManager.getInstance().getUserInfo().getCachedSuid());
        }
        Logger.logVerbose("SSO Login: " + ApiConfig.oauthRefreshUrl);
        ssoClient.post(ApiConfig.oauthRefreshUrl, extraParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logDebug("SSO LOGIN SUCCESS RESULT: " + response);
                // optInt yields 0 for a missing code and optJSONObject yields null for a missing
                // or non-object result, so both fall to the failure branch.
                if (response.optInt("code") == 200 && response.optJSONObject("result") != null) {
                    UserInfo userInfo =
                            DeviceManager.getInstance().getUserInfo().applyLoginResult(response.optJSONObject("result"), type);
                    finishWithResult(true, 16, userInfo);
                } else {
                    finishWithResult(false, 17, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.logDebug("SSO LOGIN FAILURE RESULT: " + responseString);
                finishWithResult(false, 17, null);
            }

            @Override
            public void onStart() {
                // progressDialog is assigned before post is called, so it is set by the time the
                // request starts.
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onFinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                super.onFinish();
            }
        });
    }

    /**
     * Builds the web fragment, wires a LoginUrlHandler with both URLs and an error listener,
     * starts loading loginUrl and attaches the fragment; it runs after setContentView, which
     * supplies the framelayout container the transaction targets.
     */
    private void initWebPage() {
        webFragment = new CustomWebFragment();
        webFragment.setNavTitle(ResourceHelper.getString("m4399_ope_login_title"));
        webFragment.setNavigationVisible(true);
        webFragment.setContainerId(ResourceHelper.getIdId("framelayout"));
        webFragment.setBackText(ResourceHelper.getString("m4399_ope_back"));
        urlHandler = new LoginUrlHandler();
        urlHandler.setUrl(loginUrl, backupUrl);
        LoginUrlListener urlListener = new LoginUrlListener() {
            @Override
            public void onError(String errorResponse) {
                // On a load error the listener reports the URL, the web view's user agent and the
                // error text, then closes the screen and toasts the error; finishWithResult is not
                // called, so LoginDispatcher is not notified on this path.
                JSONObject extraData = new JSONObject();
                try {
                    extraData.put("url", loginUrl);
                    RequestParams params = new RequestParams();
                    if (webFragment.getWebSettings() != null && webFragment.getWebSettings().getUserAgentString() != null) {
                        params.put("ua", webFragment.getWebSettings().getUserAgentString());
                    }
                    if (errorResponse != null) {
                        params.put("errorResponse", errorResponse);
                    }
                    extraData.put("response", params.toString());
                    Analytics.report("login.web.load_url", extraData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
                Toast.makeText(LoginActivity.this, errorResponse, Toast.LENGTH_LONG).show();
            }
        };
        urlHandler.setListener(urlListener, this);
        // Page scripts reach urlHandler under the name LoginNativeInterface.
        webFragment.addJavascriptInterface(urlHandler, "LoginNativeInterface");
        // 设置自定义的WebViewClient，不然不拦截URL
        webFragment.setWebClient(webClient);
        // 设定URL，加载该URL中的页面
        webFragment.loadUrl(loginUrl);

        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ResourceHelper.getIdId("framelayout"), webFragment);
        // commitAllowingStateLoss lets the fragment be added even if the activity state was
        // already saved, at the cost of that fragment state not being restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interceptTimer != null) {
            interceptTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ActivityStateChecker.needsRestore()) {
            //从首选项获取方向数据，设置方向
            PreferenceStore preferenceStore = new PreferenceStore(this, "device");
            String screenOrientation = preferenceStore.getString("screen_orientation");
            // An empty stored value falls back to landscape; any other value is parsed as an
            // ActivityInfo orientation constant.
            int orientation = TextUtils.isEmpty(screenOrientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : Integer.parseInt(screenOrientation);
            setRequestedOrientation(orientation);
            //重新初始化静态数据
            ResourceHelper.init(this);
        } else {
            //设置正常的屏幕方向
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }

        if (isOauthAvailable()) {
            try {
                // The translucent fullscreen theme keeps this activity from showing its own window
                // while the external app is in front.
                setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                final GameInfo gameInfo = DeviceManager.getInstance().getGameInfo();
                String key = OperateCenter.getInstance().getConfig().getGameKey();
                String channel = DeviceManager.getInstance().getGameInfo().getChannel();
                oauthIntent = new Intent("com.m4399.gamecenter.action.OAUTH");
                oauthIntent.setPackage("com.m4399.gamecenter");
                oauthIntent.putExtra("client_id", gameInfo.getClientId());
                oauthIntent.putExtra("game_id", StringUtils.toInt(gameInfo.getGameBoxId(), 0));
                oauthIntent.putExtra("device_id", DeviceManager.getInstance().getDeviceInfo().getDeviceId());
                oauthIntent.putExtra("game_key", key);
                oauthIntent.putExtra("channel", channel);
                Logger.logVerboseFormat("Gamebox oauth2 params: %s",oauthIntent.toString());
                // Request code 0; onActivityResult does not check it because this is the only
                // request started here.
                startActivityForResult(oauthIntent, 0);
            } catch(Exception e) {
                // If the launch throws, the intent extras, target package and exception are
                // reported and the login ends with code 18.
                JSONObject extraData = new JSONObject();
                try {
                    Bundle params = oauthIntent.getExtras();
                    if (params != null) {
                        extraData.put("params", params.toString());
                    }
                    extraData.put("package", oauthIntent.getPackage());
                    extraData.put("reason", e.toString());
                    Analytics.report("login.auth.launch_app", extraData);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
                finishWithResult(false, 18, null);
            }
        } else {
            loginUrl = getIntent().getStringExtra("login_url");
            backupUrl = getIntent().getStringExtra("backup_url");
            setContentView(ResourceHelper.getLayoutId("m4399_ope_activity_login"));
            initWebPage();
        }
    }

    /**
     * Maps the auth app's reply to a login outcome. Cancel, missing data, missing device info or
     * any other result code finishes with code 18, the last three after an analytics report
     * carrying the result code; only RESULT_OK with data and device info continues to ssoLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            finishWithResult(false, 18, null);
        } else if (resultCode == RESULT_OK) {
            if (data != null) {
                Logger.logVerbose(data.getExtras().keySet().toString());
                Logger.logVerbose(data.toString());
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                String udid = data.getStringExtra("udid");
                Logger.logVerboseFormat("%s",udid);
                // Here the result is dispatched first, so the analytics report is sent after
                // finish has already been requested.
                if (DeviceManager.getInstance().getDeviceInfo() == null) {
                    Logger.logVerboseFormat("%s", "getDeviceInfo() == null");
                    finishWithResult(false, 18, null);
                    JSONObject extraData = new JSONObject();
                    try {
                        if (oauthIntent != null && oauthIntent.getExtras() != null) {
                            extraData.put("params", oauthIntent.getExtras().toString());
                        }
                        RequestParams extarParams = new RequestParams();
                        extarParams.put("statusCode", resultCode);
                        extraData.put("response", extarParams.toString());
                        Analytics.report("login.auth.refresh_token", extraData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The udid returned by the auth app is stored on the device info ahead of the
                    // SSO request.
                    DeviceManager.getInstance().getDeviceInfo().setUdid(udid);
                    // uid stays empty when the reply carries no uid extra.
                    String uid = "";
                    if (data.hasExtra("uid")) {
                        try {
                            // A numeric uid fails the cast and is read as a long.
                            uid = (String) data.getExtras().get("uid");
                        } catch (Exception e) {
                            // getLongExtra returns its default when the value is neither String
                            // nor long, so such a uid is sent as "0".
                            uid = String.valueOf(data.getLongExtra("uid", 0));
                        }

                    }
                    ssoLogin(refreshToken, uid, accountType);
                }
            } else {
                JSONObject extraData = new JSONObject();
                try {
                    if (oauthIntent != null && oauthIntent.getExtras() != null) {
                        extraData.put("params", oauthIntent.getExtras().toString());
                    }
                    RequestParams extarParams = new RequestParams();
                    extarParams.put("statusCode", resultCode);
                    extraData.put("response", extarParams.toString());
                    Analytics.report("login.auth.refresh_token", extraData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.logDebug("RESULT_DATA:NULL");
                finishWithResult(false, 18, null);
            }
        } else {
            JSONObject extraData = new JSONObject();
            try {
                if (oauthIntent != null && oauthIntent.getExtras() != null) {
                    extraData.put("params", oauthIntent.getExtras().toString());
                }
                RequestParams extarParams = new RequestParams();
                extarParams.put("statusCode", resultCode);
                extraData.put("response", extarParams.toString());
                Analytics.report("login.auth.refresh_token", extraData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.logDebug("RESULT_CODE:OTHER");
            finishWithResult(false, 18, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps the web view back in its history; the method returns false without
        // calling super, so the key is reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
            webFragment.goBack();
        }
        return false;
    }

    /**
     * Created during construction with this activity, so it is ready before initWebPage hands it
     * to the fragment.
     */
    private BaseWebClient webClient = new LoginWebClient(this);
    CustomWebFragment webFragment;
    private Intent oauthIntent;
    LoginUrlHandler urlHandler;

    /**
     * Passes the outcome to LoginDispatcher before closing; the codes used here are 16 for
     * success, 17 for a failed SSO request and 18 for cancellation or any other failure.
     */
    void finishWithResult(boolean isSuccess, int code, UserInfo userInfo) {
        LoginDispatcher.dispatch(isSuccess, code, userInfo, this);
        finish();
    }
}
