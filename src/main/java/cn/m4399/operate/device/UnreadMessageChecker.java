package cn.m4399.operate.device;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import cn.m4399.operate.model.NewsItem;

/**
 * The unread-message check of the user centre's header, through MessageStatus: the callback gets
 * whether there are unread messages (false also on failure) and the pushed news item if any.
 */
public class UnreadMessageChecker {
    public interface Callback {
        void onResult(boolean result, NewsItem newsItem);
    }

    public void check(final Callback callback) {
        final NewsItem[] pushed = {null};
        MessageStatus status = new MessageStatus();
        status.addListener(new MessageStatus.PendingMessageListener() {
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
