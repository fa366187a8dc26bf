/*
 * Runs the temp user request as a chain of asynchronous steps on api, each answered through one of
 * four listener objects built around this loader. getTempUser lets through at most one call per
 * second, resets api, fails early without init, arms the timeout and asks for game info.
 * initWithCredentials then stores the credentials and either reports a stored bound account, logs
 * in with the device id's signature, or fetches a temp key. The shared callback field is the only
 * receiver, and results are posted to the Handler of the constructing thread.
 */
package com.welvaren.tempaccount.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.welvaren.tempaccount.OnGetTempUserCallBack;
import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.util.ErrorCodeMapper;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.tempaccount.device.SdkConfig;
import com.welvaren.tempaccount.login.base.ClientCredentialCallback;
import com.welvaren.tempaccount.login.base.KeyFetchCallback;
import com.welvaren.tempaccount.login.base.LoginCallback;
import com.welvaren.tempaccount.login.base.TimeoutCallback;

/**
 * Drives the temp user flow. It first gets client credentials, then reuses a stored binding, logs
 * in with a local signature, or fetches a key. Results reach the caller through the handler.
 */
public class TempUserLoaderImpl implements TempUserLoader {
    /**
     * Receives every result; each getTempUser sets it, even a throttled one, and notifyFailure
     * skips notifying while it is still null.
     */
    OnGetTempUserCallBack callback;
    final TempAccountApi api;
    /**
     * Wall-clock time of the last accepted getTempUser; because it starts at 0, the first call
     * passes the one-second check.
     */
    private long lastRequestTime;
    /**
     * Signature of the device id. A null value, an empty or "null" value, and any other value each
     * pick a different next step in initWithCredentials.
     */
    private String localDid;
    final LoginCallback loginListener;
    private final Handler handler;
    private final ClientCredentialCallback clientCredentialListener;
    private final KeyFetchCallback keyFetchListener;
    /**
     * Handed to api.scheduleTimeout on every accepted call.
     */
    private TimeoutCallback timeoutListener;

    /**
     * Each listener is built with this loader, so all of them reach the same callback, api and
     * handler.
     */
    public TempUserLoaderImpl(Context context) {
        super();
        this.clientCredentialListener = new ClientCredentialHandler(this);
        this.keyFetchListener = new KeyFetchHandler(this);
        this.loginListener = new LoginHandler(this);
        this.timeoutListener = new TimeoutHandler(this);
        // Handler binds to the constructing thread's Looper, so that thread must have one, and
        // posted results arrive on it.
        this.handler = new Handler();
        this.api = new TempAccountImpl(context);
        this.lastRequestTime = 0;
    }

    /**
     * user may be null or carry only a bound account; delivery waits for the looper, so it always
     * comes after the posting method returns.
     */
    final void postSuccess(TempUser user) {
        this.handler.post(new SucceedNotifier(this, user));
    }

    /**
     * code is an internal code such as -1, as listed in ErrorCodeMapper.
     */
    void postFailure(int code, String msg) {
        this.handler.post(new FailureNotifier(this, code, msg));
    }

    /**
     * Runs on the caller's thread rather than being posted. It uses the same isReleased guard, and
     * stop() before notifying, as the posted notifiers.
     */
    final void notifyFailure(int code, String msg) {
        // For example, internal -31 becomes RESULT_LOGIN (-6) and internal -5 becomes
        // RESULT_NETWORK (-3).
        int resultCode = ErrorCodeMapper.toResultCode(code);
        if (!this.api.isReleased()) {
            return;
        }

        Logger.debug("callBackFailed : code = " + code + ", msg = " + msg + ", resultCode = " + resultCode);
        this.api.stop();
        if (this.callback != null) {
            Logger.debug("event => callBack onFailed");
            this.callback.onFailed(resultCode, msg);
        }
    }

    public void getTempUser(long timeout, OnGetTempUserCallBack callback) {
        Logger.debug("event => getTempUid, timeout = " + timeout);

        // The callback is replaced before the throttle check, so a throttled call still redirects
        // the result of the pending request.
        this.callback = callback;
        // A clock set back gives a negative difference, which is under 1000, so calls stay
        // throttled until the clock passes the old time plus one second.
        long current = System.currentTimeMillis();
        // Ignore calls that come within a second of the previous one
        if (current - this.lastRequestTime < 1000) {
            Logger.debug("it is too busy " + (current - this.lastRequestTime));
            return;
        }

        // The timestamp moves only for accepted calls: calls at 10000, 10400 and 11100 ms accept
        // the first and third.
        this.lastRequestTime = current;
        // Every accepted call starts from an empty login cache.
        this.api.clearLoginCache();
        // release() comes before the init check so that the failure posted below passes the
        // notifiers' isReleased guard.
        this.api.release();
        if (!this.api.isEnabled()) {
            Logger.debug("没有进行有效初始化，请调用TempUserManager.init()方法传入gameKey");
            // No timeout is armed on this path.
            this.postFailure(-1, "should call init first");
            return;
        }

        // The timeout is scheduled before the first request, so it covers the whole chain.
        this.api.scheduleTimeout(timeout, this.timeoutListener);
        String gameKey = this.api.getGameKey();
        this.api.queryGameInfo(gameKey, this.clientCredentialListener);
    }

    /**
     * Credentials are stored in shared SdkConfig statics before any further request is made.
     */
    protected void initWithCredentials(String clientId, String clientKey) {
        Logger.info("gameKey = " + SdkConfig.gameKey + ", clientId = " + clientId);
        // These statics are shared by every loader in the process, so the latest credentials
        // replace any earlier ones.
        SdkConfig.clientId = clientId;
        SdkConfig.clientKey = clientKey;
        String boundAccount;
        // A non-empty stored bound account ends the flow with a user carrying only that value.
        if (!TextUtils.isEmpty((boundAccount = this.api.getBoundAccount()))) {
            Logger.debug("find bindTemp from local");
            this.postSuccess(new TempUser("", "", boundAccount));
            return;
        }
        // The device id decides between the signature path and fetching a key.
        String clientDeviceId = this.api.getDeviceId();
        Logger.info("localKey = " + clientDeviceId);
        if (!TextUtils.isEmpty(clientDeviceId)) {
            this.localDid = this.api.getSignature(clientDeviceId);
            Logger.info("localDid = " + this.localDid);
            // A null signature reports success with a null user. An empty or "null" signature
            // falls back to fetching a key.
            if (this.localDid == null) {
                this.postSuccess(null);
                return;
            } else if (this.localDid.length() == 0 || this.localDid.equalsIgnoreCase("null")) {
                this.api.requestTempKey(this.keyFetchListener);
                return;
            } else {
                this.api.tempLogin(this.localDid, this.loginListener);
                return;
            }
        }

        // Without a device id, a key is always fetched from the network.
        this.api.requestTempKey(this.keyFetchListener);
    }
}
