/*
 * JavaScript bridge that turns a login page's JSON response into a login result for
 * LoginDispatcher. The code "100" or "101" with a result object updates the session user and
 * dispatches success with 16. Any other response, including unparsable text, dispatches failure
 * with 17. setUrl must run first, since the "101" path copies the stored url and state into the
 * user as validation data. setListener supplies both the error listener and the context used for
 * dispatch.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.text.Html;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUrlHandler {

    private Context context;
    private String url;
    private String state;
    private LoginUrlListener listener = null;

    private void notifyResult(boolean success, int code, UserInfo user) {
        // All outcomes go through the static dispatcher with the context given in setListener, so
        // that context must be set before a response arrives.
        LoginDispatcher.dispatch(success, code, user, context);
    }

    public void setListener(LoginUrlListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setUrl(String url, String state) {
        this.url = url;
        this.state = state;
    }

    @JavascriptInterface
    public void parseLoginResponse(String response) {
        Logger.logVerbose("parseLoginResponse");
        // A null response returns without dispatching, so the login stays unresolved.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String code = jsonObject.optString("code");
                JSONObject resultObj = jsonObject.optJSONObject("result");
                if ((code.equals("100") || code.equals("101")) && resultObj != null) {

                    UserInfo userInfo;
                    // The existing session user is reused when present, so fields not touched by
                    // this response survive; a new user is created only when the session has none.
                    if (DeviceManager.getInstance().getUserInfo() == null) {
                        userInfo = new UserInfo();
                    } else {
                        userInfo = DeviceManager.getInstance().getUserInfo();
                    }
                    DeviceManager.getInstance().setUserInfo(userInfo);
                    // Code "101" means extra validation: the user object is read with
                    // getJSONObject, so a missing "user" throws and ends in the catch below as
                    // failure 17.
                    if (code.equals("101") && (jsonObject.getJSONObject("result").getJSONObject("user") != null)) {
                        userInfo.updateFromLogin(jsonObject.getJSONObject("result").getJSONObject("user"));
                        userInfo.setLoginValidateType(jsonObject.getJSONObject("result").optInt("type", -1));
                        // Html.fromHtml turns entity-escaped text back into plain text, so a url
                        // holding "&amp;" is stored with "&".
                        userInfo.setLoginValidateUrl(Html.fromHtml(jsonObject.getJSONObject("result").optString("url", "")).toString());
                        userInfo.setLoginValidateParam(url);
                        userInfo.setLoginValidateToken(state);
                    } else {
                        // Code "100" takes the whole result object through updateAndSave instead
                        // of the validation fields.
                        userInfo.updateAndSave(resultObj);
                    }

                    notifyResult(true, 16, userInfo);
                } else {
                    // The listener is told the description only when both error keys exist;
                    // failure 17 is dispatched either way.
                    if (jsonObject.has("error") && jsonObject.has("error_description")) {
                        try {
                            final String errInfo = jsonObject.getString("error_description");
                            listener.onError(errInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    notifyResult(false, 17, null);
                }

            } catch (JSONException e) {
                // A malformed response ends the login as failed
                notifyResult(false, 17, null);
            }
        }

    }
}
