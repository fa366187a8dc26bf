package cn.m4399.operate.device;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import cn.m4399.operate.model.NewsItem;

/**
 * The unread-message check of the user centre's header, through StatusListener: the callback gets
 * whether there are unread messages (false also on failure) and the pushed news item if any.
 */
public class NetChecker {
    public interface Callback {
        void onResult(boolean result, NewsItem newsItem);
    }

    public void setCallback(final Callback callback) {
        final NewsItem[] pushed = {null};
        StatusListener status = new StatusListener();
        status.addListener(new StatusListener.PendingMessageListener() {
            @Override
            public void setPendingMessage(boolean hasMessage, NewsItem message) {
                pushed[0] = message;
            }
        });
        status.queryStatus(new AsyncCallback() {
            @Override
            public void onResult(AsyncResult result) {
                callback.onResult(result.isSuccess(), pushed[0]);
            }
        });
    }
}
