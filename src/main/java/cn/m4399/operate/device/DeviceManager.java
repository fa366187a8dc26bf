/*
 * A process-wide singleton that init fills from the host activity and config; most getters return
 * null until init has run. init opens storage first, lets the stored flag pick the server base,
 * then builds the game, device and user info and new controllers, and marks itself initialized
 * last. getDeviceJson and getDeviceJsonWithSmId join device, game and current user into the JSON
 * string that requests send. The key-value methods pass straight through to storage.
 */
package cn.m4399.operate.device;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import cn.m4399.common.permission.PermissionRequester;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.anti.AntiController;
import cn.m4399.operate.coupon.DelayCouponManager;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.widget.ball.AssistBallController;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PreferenceStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's hub: the host's activity, the stored key-values (DES-encrypted preferences "device"),
 * the game, device and user info, and the controllers the jobs share.
 */
public class DeviceManager {
    /**
     * Created once on first use and never replaced; init can run again to rebind it to another
     * activity.
     */
    private static DeviceManager instance;

    /**
     * Serves as both the Context and the activity for the float ball and the installer.
     */
    private Activity activity;
    private PreferenceStore storage;
    private GameInfo gameInfo;
    private DeviceInfo deviceInfo;
    private UserInfo userInfo;
    /**
     * Set only at the end of init, so a throw part-way leaves it false.
     */
    private boolean initialized;
    private boolean active;
    private AntiController antiController;
    private AssistBallController floatBall;
    private DelayCouponManager couponManager;
    private PermissionRequester permissionManager;

    private DeviceManager() {
    }

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Storage first: the info objects read it while they are built. DeviceInfo.collect reads the
     * stored udid, which stays null until the game-center app or the timeout gave one.
     */
    public void init(Activity activity, OperateCenterConfig config) {
        // A ball on an earlier activity goes: the next getFloatBall makes one on this activity.
        if (floatBall != null) {
            // Destroyed before the activity changes, so no ball stays tied to the earlier
            // activity.
            floatBall.destroy();
            floatBall = null;
        }
        this.activity = activity;
        storage = new PreferenceStore(activity, "device");
        // The server environment chosen in the user centre (DeviceHelper.setTestEnvironment),
        // before anything below keeps a URL
        ApiConfig.setEnvironment(storage.getBooleanWithDefault("test_environment", false));
        // Stored as text, so readers must parse it back.
        storage.putString("screen_orientation", String.valueOf(config.getOrientation()));
        gameInfo = new GameInfo(config.getGameKey());
        gameInfo.loadConfig();
        deviceInfo = new DeviceInfo();
        deviceInfo.collect();
        userInfo = new UserInfo();
        // Every init makes new controllers, replacing any from an earlier init.
        antiController = AntiController.create();
        couponManager = new DelayCouponManager();
        permissionManager = new PermissionRequester();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Null until init has run.
     */
    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * getDeviceJson uses whichever user is set here, so a replaced user changes the uid every
     * request sends from then on.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Clears the signed-in user (a backup is kept for UserInfo.restoreBackup).
     */
    public void clearUserInfo() {
        userInfo.clear();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public AntiController getAntiIndulgeControl() {
        return antiController;
    }

    /**
     * Made at first use, on the host's activity.
     */
    public AssistBallController getFloatBall() {
        // Returns null before init; after that one instance is cached until the next init destroys
        // it.
        if (floatBall == null && activity != null) {
            floatBall = new AssistBallController(activity);
        }
        return floatBall;
    }

    public DelayCouponManager getCouponManager() {
        return couponManager;
    }

    public PermissionRequester getPermissionManager() {
        return permissionManager;
    }

    /**
     * Ends the host game, e.g. when a permission it cannot run without was refused.
     */
    public void quitGame() {
        if (activity != null) {
            activity.finish();
        }
        // Kills the process even after finish, since finish alone only ends the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The value of the form field "device" that every request sends: device, game and user.
     */
    public String getDeviceJson() {
        // A missing user sends an empty uid.
        return buildDeviceJsonForUid(userInfo == null ? "" : userInfo.getUid());
    }

    public String buildDeviceJsonForUid(String uid) {
        return buildDeviceJson(uid).toString();
    }

    /**
     * The device JSON with the device's fingerprint id (ANDROID_ID) added.
     */
    public String getDeviceJsonWithSmId() {
        JSONObject json = buildDeviceJson(userInfo == null ? "" : userInfo.getUid());
        try {
            // Needs init to have run (activity non-null); ANDROID_ID is read again on every call.
            json.put("sm_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            Logger.logVerbose("getDeviceJsonWithSmId: " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Needs deviceInfo and gameInfo from init; if a put throws, the keys after it are skipped and
     * the fields added so far are returned.
     */
    private JSONObject buildDeviceJson(String uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceInfo.getDeviceId());
            // org.json's put with null removes the key, so a null udid is sent as "" to keep the
            // field present.
            json.put("udid", deviceInfo.getUdid() == null ? "" : deviceInfo.getUdid());
            json.put("platform", DeviceInfo.getPlatform());
            json.put("model", deviceInfo.getModel());
            json.put("model_version", deviceInfo.getModelVersion());
            json.put("system_version", deviceInfo.getSystemVersion());
            json.put("network", deviceInfo.getNetwork());
            json.put("imsi", deviceInfo.getImsi());
            json.put("phone", deviceInfo.getPhone());
            json.put("game_key", gameInfo.getGameKey());
            json.put("package", gameInfo.getPackageName());
            json.put("game_version", gameInfo.getVersionName());
            json.put("game_version_code", gameInfo.getVersionCode());
            json.put("channel", gameInfo.getChannel());
            json.put("client_id", gameInfo.getClientId());
            json.put("uid", uid == null ? "" : uid);
        } catch (JSONException e) {
            Logger.logVerbose("buildDeviceJson: " + e.getMessage());
        }
        return json;
    }

    /**
     * These pass-throughs need init first; before it storage is null and they throw
     * NullPointerException.
     */
    public String getStringOrDefault(String key, String defaultValue) {
        return storage.getStringWithDefault(key, defaultValue);
    }

    public void putString(String key, String value) {
        storage.putString(key, value);
    }

    public void putAll(HashMap<String, String> content) {
        storage.putAll(content);
    }

    public void remove(String key) {
        storage.remove(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return storage.getBooleanWithDefault(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        storage.putBoolean(key, value);
    }
}
