/*
 * Checks the cached login state against the OAuth server and reports the outcome through a
 * LoginCallback. login decides locally first: missing uid or state fails at once in interactive
 * mode, an already logged-in session succeeds with no request, and other cases call
 * validateOnServer. loginSilently always goes to the server and skips the post-login steps. The
 * response handler routes each reply through handleValidateResponse or onServerError, which end in
 * onUserValidated, onValidateFailed or a plain failure callback. The entry methods store context,
 * interactive and callback in fields, and the asynchronous handler reads those fields later, so
 * they must be set before the request is posted.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.device.AccountStore;
import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginValidator {
    /**
     * For codes 607 and 608, onLoginFailed receives the server's direct and backup login page
     * URLs. Other failures pass null for both, except the interactive no-local-login case, which
     * passes -1, null and an empty backup.
     */
    public interface LoginCallback { // 当前状态校验结果回调
        public void onLoginSuccess(User user);

        public void onLoginFailed(int responseCode, String directApi, String backupApi);
    }

    private Context context;
    /**
     * Replaced only when login or loginSilently receives a non-null callback, so passing null
     * keeps whatever callback an earlier call on this instance set.
     */
    private LoginCallback callback = new LoginCallback() {

        @Override
        public void onLoginSuccess(User user) {
            // Do nothing, just prevent null exception.
        }

        @Override
        public void onLoginFailed(int responseCode, String directApi, String backupApi) {
            // Do nothing, just prevent null exception.
        }
    };

    /**
     * Created in onStart only when showProgress is set and no dialog from this instance is already
     * showing; dismissed in onFinish.
     */
    private FtnnProgressDialog progressDialog;

    private boolean interactive;
    private boolean showProgress;
    /**
     * Set only by loginSilently; when true, onUserValidated stops right after the callback,
     * without the greeting or the activation and VIP guides.
     */
    private boolean skipPostLogin; // 是否跳过登录的后续处理流程

    private void validateOnServer() {
        AsyncHttpClient client = new PayHttpClient();
        UserInfo userInfo = DeviceManager.getInstance().getUserInfo();
        final RequestParams params = new RequestParams();

        params.put("device", DeviceManager.getInstance().getDeviceJsonWithSmId());
        params.put("state", userInfo.getState());
        params.put("usernames", AccountStore.getInstance().getNames());
        if (DeviceManager.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid", DeviceManager.getInstance().getUserInfo().getCachedSuid());
        }
        // 是否需要右上角按钮
        params.put("top_bar", 1);

        Logger.logVerbose("validateOnServer: {" + interactive + ", " + ApiConfig.oauthUrl + ", " + params + "}");

        client.setTimeout(30_000);
        client.post(ApiConfig.oauthUrl, params, new JsonHttpResponseHandler() {
            /**
             * 请求启动，显示加载相关信息
             */
            @Override
            public void onStart() {
                super.onStart();
                // The isShowing check keeps a second dialog from being stacked while a dialog from
                // an earlier request on this instance is still open.
                if (showProgress && (progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog = FtnnProgressDialog.show(context,
                            ResourceHelper.getString("m4399_ope_fetching_login_url"));
                }
            }

            /**
             * 请求完成，关闭加载
             */
            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the dialog closes on every
                // path; the null check covers an instance that never created one.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            }

            /**
             * 请求成功
             *
             * @param statusCode 网络请求状态码
             * @param response   返回的数据信息
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.logVerbose("validateOnServer, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // A successful status without a JSON object body is reported to analytics with the
                // request params and status code, then handled as server error -2.
                if (null == response) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("params", params.toString());
                        RequestParams res = new RequestParams();
                        res.put("statusCode", statusCode);
                        data.put("response", res.toString());
                        Analytics.report("login.web.request_url", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onServerError(-2);
                    return;
                }
                handleValidateResponse(response);
            }

            /**
             * 请求失败
             *
             * @param statusCode  网络请求状态码
             * @param headers     相应头
             * @param errResponse 返回的错误信息
             * @param e           异常信息
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject
                    errResponse) {
                super.onFailure(statusCode, headers, e, errResponse);
                // Failure details (params, status, error body and throwable text) go to the same
                // analytics event before the HTTP status code is handed to onServerError.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("params", params.toString());
                    RequestParams res = new RequestParams();
                    res.put("statusCode", statusCode);
                    if (null != errResponse) {
                        res.put("errorResponse", errResponse.toString());
                    }
                    if (null != e) {
                        res.put("throwable", e.toString());
                    }
                    obj.put("response", res.toString());
                    Analytics.report("login.web.request_url", obj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Logger.logVerbose("validateOnServer, onFailure: [ statusCode=" + statusCode +
                        ", response=" + errResponse + "]");
                onServerError(statusCode);
            }

            /**
             * 请求失败
             *
             * @param statusCode     网络请求状态码
             * @param headers        相应头
             * @param responseString 返回的数据的字符串
             * @param e              异常信息
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                // Same reporting as the JSON overload, for bodies that are not JSON; the raw
                // response string is only logged, not reported.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("params", params.toString());
                    RequestParams res = new RequestParams();
                    res.put("statusCode", statusCode);
                    if (null != e) {
                        res.put("throwable", e.toString());
                    }
                    obj.put("response", res.toString());
                    Analytics.report("login.web.request_url", obj);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Logger.logVerbose("validateOnServer, onFailure: [ statusCode=" + statusCode +
                        ", responseString=" + responseString + "]");
                onServerError(statusCode);
            }
        });
    }

    private void handleValidateResponse(JSONObject response) {
        // The code arrives as a string and is parsed with a default of 0, so a missing or
        // non-numeric code falls to the last branch.
        int code = StringUtils.parseIntOrDefault(response.optString("code"), 0);
        JSONObject result = response.optJSONObject("result");
        if (200 == code && null != result) {
            // mergeFromJson folds the server result into the cached UserInfo, and the UserInfo it
            // returns is treated as validated.
            onUserValidated(DeviceManager.getInstance().getUserInfo().mergeFromJson(result));
        } else if (607 == code || 608 == code) {
            result = null != result ? result : new JSONObject(); // without result: no login page
            // optString yields an empty string for an absent key: code 607 with result
            // {"login_url":"u"} calls onLoginFailed(607, "u", ""), and 608 with no result gives
            // (608, "", "").
            onValidateFailed(code, result.optString("login_url"),
                    result.optString("login_url_backup"));
        } else {
            Logger.logVerbose("Impossible to arive here!");
            // Every other code, including 200 without a result object, is handled as a server
            // error, so an interactive caller may still fall back to the cached login.
            onServerError(code);
        }
    }

    /**
     * Saves the account, marks the account center as showing and hands the callback a clone of
     * info before any post-login UI runs.
     */
    private void onUserValidated(UserInfo info) {
        AccountStore.getInstance().save(info);
        AccountCenterManager.setShowing(true);
        callback.onLoginSuccess(info.clone());
        if (skipPostLogin) {
            return;
        }
        LoginDispatcher.greet(info.getHello());
        // The activation guide takes precedence: getVipState() == 2 is checked only for activated
        // accounts.
        if (!info.isActivated()) { // 未激活
            AccountGuide.showActivation(context);
        } else if (info.getVipState() == 2) {
            AccountGuide.showVipPage(context);
        }
    }

    /**
     * The account center is hidden and reset before the callback runs; the code and login URLs are
     * passed through unchanged.
     */
    private void onValidateFailed(int code, String direct, String backup) {
        Logger.logDebug("Validate user info failed...");
        AccountCenterManager.setShowing(false);
        AccountCenterManager.resetState();
        callback.onLoginFailed(code, direct, backup);
    }

    /**
     * In interactive mode, a failed request or unexpected code still counts as a login when the
     * cached info holds both state and code, and the cached object is passed to onUserValidated
     * without merging; otherwise statusCode is reported with null URLs. Non-interactive mode also
     * hides the account center before reporting.
     */
    private void onServerError(int statusCode) {
        if (interactive) {
            // 登录过则按已登录处理
            UserInfo cachedInfo = DeviceManager.getInstance().getUserInfo();
            if (!StringUtils.isEmpty(cachedInfo.getState()) && !StringUtils.isEmpty(cachedInfo.getCode())) {
                onUserValidated(cachedInfo);
            } else {
                callback.onLoginFailed(statusCode, null, null);
            }
        } else {
            AccountCenterManager.setShowing(false);
            callback.onLoginFailed(statusCode, null, null);
        }
    }

    public void login(Context context, boolean interactive, LoginCallback callback) {
        this.context = context;
        this.interactive = interactive;
        if (null != callback) {
            this.callback = callback;
        }

        UserInfo userInfo = DeviceManager.getInstance().getUserInfo();
        // Without both uid and state there is nothing to revalidate: interactive callers get
        // failure -1 with no request, and non-interactive callers go to the server with the
        // progress dialog shown.
        if (StringUtils.isEmpty(userInfo.getUid()) || StringUtils.isEmpty(userInfo.getState())) {
            if (interactive) {
                this.callback.onLoginFailed(-1, null, "");
            } else {
                showProgress = true; // 非 interactive 则表示要用加载提升来校验登录状态
                validateOnServer();
            }
            return;
        }

        // An already logged-in session gets success straight from the cached info, with no request
        // and none of the onUserValidated steps.
        if (OperateCenter.getInstance().isLogin()) {
            this.callback.onLoginSuccess(userInfo.toUser());
        } else {
            showProgress = false;
            validateOnServer();
        }
    }

    public void loginSilently(Context context, boolean interactive, LoginCallback callback) {
        this.context = context;
        this.interactive = interactive;
        // Unlike login, no local checks run here: the request is always sent, and showProgress
        // keeps whatever value an earlier call left.
        skipPostLogin = true;
        if (null != callback) {
            this.callback = callback;
        }
        validateOnServer();
    }
}
