package cn.m4399.operate.device;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import app.async.http.client.PayHttpClient;
import cn.m4399.operate.model.NewsItem;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server whether the user has unread messages, and for a pushed news item if any. The
 * listeners hear each answer; the callback's result is a success when there are unread messages.
 */
public class MessageStatus {
    public interface PendingMessageListener {
        void setPendingMessage(boolean hasMessage, NewsItem message);
    }

    private List<PendingMessageListener> listeners = new ArrayList<PendingMessageListener>();

    public void addListener(PendingMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void queryStatus(final AsyncCallback callback) {
        RequestParams params = new RequestParams();
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());
        new PayHttpClient().post(ApiConfig.messageStatusUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response == null ? null : response.optJSONObject("result");
                if (response == null || response.optInt("code") != 200 || result == null) {
                    callback.onResult(new AsyncResult(response == null ? 2 : response.optInt("code"), false,
                            response == null ? "" : response.optString("message")));
                    return;
                }
                boolean hasMessage = result.optBoolean("has_message");
                JSONObject news = result.optJSONObject("news");
                for (PendingMessageListener listener : new ArrayList<PendingMessageListener>(listeners)) {
                    listener.setPendingMessage(hasMessage, news == null ? null : new NewsItem(news));
                }
                callback.onResult(new AsyncResult(0, hasMessage, ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                callback.onResult(new AsyncResult(2, false, String.valueOf(e)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                callback.onResult(new AsyncResult(2, false, String.valueOf(e)));
            }
        });
    }
}
