/*
 * Fetches and submits the user's personal info through two asynchronous posts, each carrying the
 * device JSON and the current login state. Each call reports to its own callback: true with an
 * empty message on code 200; false with the server's message, or an empty one when there is no
 * body, on other codes; and false with a localized failure string when the request itself fails.
 * fetchPersonalInfo also builds a PersonalInfo from the result object.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.PersonalInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoApi {
    public interface PersonalInfoCallback {
        /**
         * info is non-null only when result is true, and message is empty on success.
         */
        public void onFetchResult(boolean result, String message, PersonalInfo info);
    }

    public interface SubmitCallback {
        public void onSubmitResult(boolean result, String message);
    }

    public void fetchPersonalInfo(final Context context, final PersonalInfoCallback callback) {
        AsyncHttpClient client = new PayHttpClient();
        final RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());

        Logger.logVerbose("getPersonalInfo params: " + params);
        client.post(ApiConfig.vipInfoUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (null != response && response.optInt("code") == 200) {
                        // response.get throws JSONException when result is absent; the exception
                        // is caught and printed, and the callback is then never called.
                        PersonalInfo info = new PersonalInfo((JSONObject) response.get("result"));
                        callback.onFetchResult(true, "", info);
                    } else {
                        String message = null != response ? response.optString("message") : "";
                        callback.onFetchResult(false, message, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject
                    errResponse) {
                super.onFailure(statusCode, headers, e, errResponse);
                // Request failures carry a fixed localized message rather than anything from the
                // server.
                callback.onFetchResult(false, ResourceHelper.getString("m4399_ope_perfect_info_loading_fail"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                callback.onFetchResult(false, ResourceHelper.getString("m4399_ope_perfect_info_loading_fail"), null);
            }
        });
    }

    /**
     * device and state are put into the caller's own RequestParams, so the passed object still
     * holds them after this call; all other fields come from the caller.
     */
    public void submitPersonalInfo(final RequestParams params, final SubmitCallback callback) {
        AsyncHttpClient client = new PayHttpClient();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());

        Logger.logVerbose("submitPersonalInfo params: " + params);
        client.post(ApiConfig.vipSetInfoUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // The message comes only from a JSON body; a success reply without one gives false
                // with an empty message.
                if (response != null && response.optInt("code") == 200) {
                    callback.onSubmitResult(true, "");
                } else {
                    String message = response != null ? response.optString("message") : "";
                    callback.onSubmitResult(false, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject
                    errResponse) {
                super.onFailure(statusCode, headers, e, errResponse);
                callback.onSubmitResult(false, ResourceHelper.getString("m4399_ope_perfect_info_submit_fail"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                callback.onSubmitResult(false, ResourceHelper.getString("m4399_ope_perfect_info_submit_fail"));
            }
        });
    }
}
