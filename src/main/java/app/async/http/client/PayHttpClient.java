/*
 * Subclasses AsyncHttpClient only to apply fixed settings in its constructor, so every instance
 * starts with the same timeouts, retry policy and user agent.
 */
package app.async.http.client;

import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The SDK's preconfigured HTTP client: 15 s connect and response timeouts, one retry, and a user
 * agent naming the SDK. Responses are delivered on the looper of the thread that created the
 * response handler (the main thread for the SDK's callers).
 */
public class PayHttpClient extends AsyncHttpClient {
    private static final int TIMEOUT_MILLIS = 15000;
    static final String USER_AGENT = "OperateSDK/2.30.0.33 (Android " + Build.VERSION.RELEASE + ")";

    public PayHttpClient() {
        super();
        setTimeout(TIMEOUT_MILLIS);
        // One retry, with a 1500 ms pause before it, on top of the 15 s timeout set just above.
        setMaxRetriesAndTimeout(1, 1500);
        setUserAgent(USER_AGENT);
    }
}
