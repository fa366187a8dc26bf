/*
 * Builds anti-addiction heartbeat requests, reads the replies and steers the controller through
 * AntiListener. Each request carries the token, game id, uid, adult flag and the duration passed
 * in. Each reply's code decides whether the watch ends, a countdown starts, popups show or
 * counting stops, and any token in the reply is kept for the next request. Three flags gate the
 * flow: finished blocks requests while a dialog holds a bubble back, disabled limits replies
 * during a countdown, and skipNext drops the reply to the dirty-time report.
 */
package cn.m4399.operate.control.anti;

import android.text.TextUtils;

import cn.m4399.operate.control.anti.entity.AntiEntity;
import cn.m4399.operate.control.anti.entity.BubbleEntity;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;

import org.json.JSONObject;

/**
 * Handle heartbeat response.
 */
class HeartbeatManager implements HeartbeatClient.HeartbeatCallback {

    private final HeartbeatClient client = new HeartbeatClient();
    // All start with 300 second.
    int interval = 300;
    private String token = "";
    private long uid = -1L;
    private boolean skipNext = false;
    private boolean disabled;
    private final HeartbeatClient.HeartbeatRequestBuilder requestBuilder;
    private final AntiListener listener;
    private BubbleEntity pendingBubble;


    // flag for do not request heartbeat again
    private boolean finished;

    HeartbeatManager(AntiListener listener) {
        this.listener = listener;
        requestBuilder = new HeartbeatClient.HeartbeatRequestBuilder()
                .setUrl(ApiConfig.HEARTBEAT_URL)
                .putLongParam("ptid", 2L)
                .setCallback(this);
    }

    private void handleResult(AntiEntity entity) {
        // An empty token, as before the first reply for a uid or after TOKEN_ERR, selects the held
        // case. The hold ends after 180000 ms, or sooner when the controller skips an only-first
        // dialog.
        if (entity.getDialog() != null && entity.getBubble() != null && token.isEmpty()) {
            // Show the dialog now and hold the bubble back until finish() runs.
            finished = true;
            pendingBubble = entity.getBubble();
            listener.onDialog(entity.getDialog());
            listener.postDelayed(new Runnable() {
                @Override public void run() {
                    finish();
                }
            }, 3 * 60 * 1000);
            return;
        }

        if (entity.getDialog() != null) {
            listener.onDialog(entity.getDialog());
        }
        if (entity.getBubble() != null) {
            listener.onBubble(entity.getBubble());
        }
    }

    /**
     * Request heartbeat.
     *
     * @param duration accumulated play time reported to the server.
     */
    void requestHeartbeat(int duration) {
        if (finished) return;

        DeviceManager dm = DeviceManager.getInstance();
        // The game id must be a numeric string, otherwise parseInt throws NumberFormatException
        // out of the tick.
        int gid = Integer.parseInt(dm.getGameInfo().getGameId());
        int adult = AntiUtils.toPopType(dm.getUserInfo().getAdultFlag());
        // Every key is put again on each call, so the shared builder carries the latest token, uid
        // and duration.
        requestBuilder
                .putStringParam("token", token)
                .putLongParam("gid", gid)
                .putLongParam("uid", uid)
                .putLongParam("is_adult", adult)
                .putLongParam("duration", duration);

        AntiLogger.log("request params token=%s,gid=%s,uid=%s,adult=%s,duration=%s",
                       token, gid, uid, adult, duration);
        client.sendHeartbeat(requestBuilder);
    }

    void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Record the uid when start countdown. If it's different from the earlier one then reset the
     * token.
     *
     * @return true if the user changed.
     */
    boolean updateUid() {
        String oldUid = uid + "";
        String newUID = DeviceManager.getInstance().getUserInfo().getUid();
        AntiLogger.log("olduid=%s,newUID=%s", oldUid, newUID);

        // Example: after reset uid is -1, so uid "12345" is taken, the token cleared and true
        // returned; a second call with "12345" returns false. A non-numeric uid makes parseLong
        // throw.
        if (TextUtils.isEmpty(newUID)) return false;
        long parsedUid = Long.parseLong(newUID);
        if (uid != parsedUid) {
            uid = parsedUid;
            token = "";
            return true;
        } else {
            return false;
        }
    }

    void finish() {
        // The guard makes repeat calls from the delayed task, a skipped dialog or resetHeartbeat
        // harmless; stop sets the controller's duration back to 1 before the held bubble shows.
        if (!finished) {
            return;
        }
        finished = false;
        listener.stop();
        if (pendingBubble != null) {
            listener.onBubble(pendingBubble);
        }
        pendingBubble = null;
    }

    void reset() {
        token = "";
        uid = -1L;
        skipNext = false;
        disabled = false;
        finished = false;
        pendingBubble = null;
    }

    String currentUid() {
        return uid + "";
    }

    @Override public void onResult(ResultCode code, JSONObject result) {
        if (code == ResultCode.ANTI_DISABLE) {
            listener.destroy();
            return;
        }

        // These codes go through onError, so TOKEN_ERR clears the token and the next request goes
        // out without one.
        if (code == ResultCode.ARG_ERR
                || code == ResultCode.TOKEN_ERR
                || code == ResultCode.SERVER_ERR) {
            onError(code, "");
            return;
        }
        if (skipNext) {
            // Skip the response that follows reporting the dirty time.
            skipNext = false;
            return;
        }

        AntiEntity entity = new AntiEntity();
        entity.parse(result);
        AntiLogger.log("code=%s,%s", code, entity);

        if (disabled) {
            // While a countdown runs, only a must dialog on ANTI_NOGAME is shown.
            if (code == ResultCode.ANTI_NOGAME) {
                if (entity.getDialog() != null && entity.getDialog().isMust()) {
                    // Shown before destroy, whose timeout flag would drop the dialog.
                    listener.onDialog(entity.getDialog());
                    listener.destroy();
                }
            }
            return;
        }

        if (entity.getInterval() > 0 && entity.getInterval() != interval) {
            AntiLogger.log("interval update =%s", interval);
            interval = entity.getInterval();
        }
        // countdown once only
        if (code == ResultCode.ANTI_CD_TOAST) {
            handleResult(entity);
        } else if (code == ResultCode.ANTI_CD10 && !disabled) {
            AntiLogger.log("start countdown1");
            if (entity.getFinalDialog() != null && entity.getCountDown() != null) {
                AntiLogger.log("start countdown2");
                listener.onDialogWithTimeout(entity.getFinalDialog(), entity.getCountDown(),
                                             entity.getTimeRemaining());
                setDisabled(true);
            }
            handleResult(entity);
        } else if (code == ResultCode.ANTI_NOGAME) {
            handleResult(entity);
            listener.cancelPending();
        }

        // Example: 40 seconds are stored for this uid and no token is held. The token is kept,
        // skipNext is set, and addDirtyTime makes the controller send timeLast plus 40 at once.
        if (!TextUtils.isEmpty(entity.getToken())) {
            int dirty = AntiPreferences.getInt(currentUid());
            if (TextUtils.isEmpty(token) && dirty > 0) {
                token = entity.getToken();
                skipNext = true;
                listener.addDirtyTime(dirty);
            } else {
                token = entity.getToken();
            }
        }
        // Each reply that gets this far zeroes the uid's dirty time; replies returned early,
        // including those while disabled, leave it accumulating.
        AntiPreferences.setInt(currentUid(), 0);
    }

    @Override public void onError(ResultCode code, String message) {
        // Clearing skipNext keeps a failed dirty-time report from causing the next good reply to
        // be dropped.
        skipNext = false;
        if (code == ResultCode.TOKEN_ERR) {
            token = "";
        }
    }
}
