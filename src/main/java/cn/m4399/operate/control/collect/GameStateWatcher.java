/*
 * Polls, on each scheduled run, the importance of the process named like the package and reports
 * foreground and background transitions to the collect endpoint as state actions. lastState is
 * static and is also written by DataCollector's receiver, which drops SCREEN_OFF or SCREEN_UNLOCK
 * markers into it; run consumes those markers and replaces them with a real state. Each report is
 * mirrored into HeartbeatTask.state, which gates heartbeats. A change of importance into
 * BACKGROUND triggers a log upload, and every run ends by telling the optional listener whether
 * the game counts as inactive.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.upload.LogUploader;
import cn.m4399.recharge.utils.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Watching the state of game which is running in foreground or background.
 */
public class GameStateWatcher implements Runnable {
    /**
     * Importance seen on the previous run; it starts at 0, so a first run that is already in the
     * background counts as a change.
     */
    private int lastImportance;
    /**
     * Starts as the launch marker so the first run reports APP_DID_FINISH_LAUNCHING; static, so
     * setLastState on any instance changes what every instance sees.
     */
    private static String lastState = "APP_DID_FINISH_LAUNCHING";
    /**
     * Set by a SCREEN_OFF marker and cleared by SCREEN_UNLOCK; while true, currentState skips the
     * process query.
     */
    private boolean screenOff;
    private ActivityManager activityManager;
    private Context context;
    private StateListener listener;

    public GameStateWatcher(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Maps importance to one of two states; any value not listed, including 0 when the process is
     * not found, keeps the default APP_WILL_RESIGN_ACTIVE, while IMPORTANCE_VISIBLE, for example,
     * gives APP_DID_BECOME_ACTIVE.
     */
    private final String currentState() {
        String state = "APP_WILL_RESIGN_ACTIVE";

        if (screenOff) {
            return state;
        }

        switch (foregroundImportance()) {
            case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
            case RunningAppProcessInfo.IMPORTANCE_SERVICE:
            case RunningAppProcessInfo.IMPORTANCE_EMPTY:
                state = "APP_WILL_RESIGN_ACTIVE";
                break;

            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                state = "APP_DID_BECOME_ACTIVE";
                break;
        }

        return state;
    }

    /**
     * Returns the importance of the first running process whose name equals the package name, or 0
     * when the list is null or no process matches.
     */
    private int foregroundImportance() {
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();

        if (null == appProcesses)
            return 0;

        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance;
            }
        }

        return 0;
    }

    /**
     * After the launch is reported, lastState becomes active so later runs compare against a real
     * state instead of reporting the launch again.
     */
    private void onAppLaunch() {
        reportState("APP_DID_FINISH_LAUNCHING");
        lastState = "APP_DID_BECOME_ACTIVE";
    }

    private void onScreenOff() {
        reportState("APP_WILL_RESIGN_ACTIVE");
        lastState = "APP_WILL_RESIGN_ACTIVE";
    }

    private void onBecomeActive() {
        reportState("APP_DID_BECOME_ACTIVE");
        lastState = "APP_DID_BECOME_ACTIVE";
    }

    /**
     * HeartbeatTask sends heartbeats only while this value is the launch or active state.
     */
    private void setHeartbeatState(String state) {
        HeartbeatTask.state = state;
    }

    private void notifyListener(boolean inactive) {
        if (null != listener) {
            listener.onStateChanged(inactive);
        }
    }

    /**
     * Blocks the calling executor thread. The heartbeat state changes before the request, so it
     * updates even if the post fails; exceptions are printed and dropped, and each call builds its
     * own client, which the finally block shuts down.
     */
    private void reportState(String state) {
        setHeartbeatState(state);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ApiConfig.collectUrl);

        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("action", state));
            parameters.add(new BasicNameValuePair("device",
                    DeviceManager.getInstance().getDeviceJson()));
            // 设置要发送的参数
            httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
            // 请求数据
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Logs only on HTTP 200; lastState still holds the previous value here because
                // every caller assigns it after reportState returns.
                Logger.logVerbose(lastState + "====>" + state + ": "
                        + EntityUtils.toString(httpResponse.getEntity()) + ""
                        + System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    public void setLastState(String lastState) {
        GameStateWatcher.lastState = lastState;
    }

    @Override
    public void run() {
        int importance = foregroundImportance();
        // Only exactly IMPORTANCE_BACKGROUND counts; SERVICE or EMPTY importance neither triggers
        // an upload nor marks the listener call as inactive.
        boolean inBackground = importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

        // Uploads once per transition into the background rather than on every run spent there.
        if (lastImportance != importance && inBackground) {
            new LogUploader().uploadLogs();
        }

        lastImportance = importance;

        // Markers are handled before the normal comparison, and each branch overwrites lastState
        // so a marker is acted on only once.
        if (lastState.equals("APP_DID_FINISH_LAUNCHING")) {
            onAppLaunch();
        } else if (lastState.equals("SCREEN_OFF")) {
            screenOff = true;
            // After this, lastState is resign-active and screenOff stays true, so later runs fall
            // into the comparison branch, where currentState keeps returning resign-active and
            // nothing more is reported until an unlock.
            onScreenOff();
        } else if (lastState.equals("SCREEN_UNLOCK")) {
            screenOff = false;

            // On unlock, active is reported only when the process importance is foreground,
            // visible or perceptible.
            if (currentState().equals("APP_DID_BECOME_ACTIVE")) {
                onBecomeActive();
            } else {
                // Unlocked, but the game is not in the foreground.
                lastState = "APP_WILL_RESIGN_ACTIVE";
            }
        } else {
            String currState = currentState();

            // Reports only on a change, for example active to resign-active when importance drops
            // to SERVICE, and then only once.
            if (!lastState.equals(currState)) {
                reportState(currState);
                lastState = currState;
            }
        }

        // Inactive means background importance or a screen-off marker that has not yet been
        // followed by an unlock.
        notifyListener(inBackground || screenOff);
    }

    public interface StateListener {
        void onStateChanged(boolean inactive);
    }
}
