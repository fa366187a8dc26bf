/*
 * Singleton facade for the host game. init stores the config and init listener and builds the
 * managers that every later call delegates to, so init must come first: the delegate fields are
 * null until it runs. Account, phone, real-name, forum and quit calls go to AccountCenterManager,
 * recharge goes to RechargeController with an order map built from the current user, and update
 * calls go to UpdateManager. Recharge settings are applied once from local data during init and
 * again when the online configuration arrives, after which the init outcome is forwarded to the
 * host's listener.
 */
package cn.m4399.operate;

import android.app.Activity;

import app.core.RechargeController;
import app.core.RechargeSettings;

import cn.m4399.operate.channel.UdidReader;
import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.control.accountcenter.LogoutHelper;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.util.CrashHandler;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The SDK's entry for the host game: init first, then one call per job.
 */
public class OperateCenter {
    /**
     * Created lazily by getInstance; the class offers no way to clear it, so its state lasts for
     * the process.
     */
    private static OperateCenter instance;

    /**
     * Read by applyRechargeSettings and getConfig; set at the start of init before either can run.
     */
    private OperateCenterConfig config;
    /**
     * Host listener for the init result, also handed out through getOnInitGloabListener.
     */
    private OnInitGloabListener initListener;
    private UdidReader udidReader;
    private AccountCenterManager accountCenter;
    private RechargeController rechargeController;

    /**
     * Long-lived listener set at init: it hears the init result, and later logouts and account
     * switches along with whether they came from the user centre.
     */
    public interface OnInitGloabListener {
        void onInitFinished(boolean isLogin, User user);

        void onUserAccountLogout(boolean fromUserCenter, int code);

        void onSwitchUserAccountFinished(boolean fromUserCenter, User user);
    }

    /**
     * loginFrom carries the dispatcher's result code, for example 16 when a stored session is
     * accepted.
     */
    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int loginFrom, User user);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean quit);
    }

    public interface OnPhoneBindResultListener {
        void onPhoneBindResult(boolean bound);
    }

    public interface OnCheckPhoneBindStateListener {
        void onPhoneBindState(boolean bound);
    }

    public interface NameAuthSuccessListener {
        void onAuthSuccess(int status);

        void onCancel();
    }

    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloadProgress(long downloaded, long total);

        void onDownloadSuccess();

        void onDownloadFail(int code, String msg);
    }

    /**
     * Receives an UpgradeInfo whose result code separates no update, update available and the
     * failure cases.
     */
    public interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo info);
    }

    private OperateCenter() {
    }

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized OperateCenter getInstance() {
        if (instance == null) {
            instance = new OperateCenter();
        }
        return instance;
    }

    /**
     * Starts the SDK on the host's activity (on its main thread): resources, storage and the game,
     * device and user info, then the udid, the online configuration and the stored session's
     * check; the listener hears onInitFinished with the signed-in user or a failure.
     */
    public void init(final Activity activity, OperateCenterConfig config, OnInitGloabListener listener) {
        // Stored first because applyRechargeSettings below reads the orientation and debug flag
        // from it.
        this.config = config;
        this.initListener = listener;
        ResourceHelper.init(activity);
        CrashHandler.getInstance().install();
        // DeviceManager is initialized before applyRechargeSettings, which reads its game info.
        DeviceManager.getInstance().init(activity, config);
        accountCenter = new AccountCenterManager(activity);
        rechargeController = new RechargeController(activity);
        // First pass with the game info known locally; it runs again inside onConfigLoaded once
        // the online configuration arrives.
        applyRechargeSettings();
        udidReader = new UdidReader(activity);
        udidReader.init(new UdidReader.InitCallback() {
            @Override
            public void onConfigLoaded(JSONObject configs) {
                // Run again because the online data can change the game info DeviceManager
                // returns.
                applyRechargeSettings();
                // optJSONObject yields null when pay_config is absent, so loadExternalConfig
                // receives null in that case.
                rechargeController.loadExternalConfig(configs.optJSONObject("pay_config"));
                new DataCollector(activity).start(configs);
                // Checks for a new version when the online configuration asks for it
                UpdateManager.getInstance().setContext(activity);
                UpdateManager.getInstance().autoCheckUpdate();
            }

            @Override
            public void onInitFinished(boolean ok, User user) {
                // Forwards to the listener held in the field, which a later init call may have
                // replaced.
                initListener.onInitFinished(ok, user);
            }
        });
    }

    /**
     * The recharge part takes the game's name and union (from the online configuration) and the
     * host's orientation.
     */
    private void applyRechargeSettings() {
        GameInfo game = DeviceManager.getInstance().getGameInfo();
        // The built value is not stored here; only the effects of build itself remain.
        new RechargeSettings.Builder()
                .setGameName(game.getGameName())
                .setGameUnion(game.getGameUnion())
                .setOrientation(config.getOrientation())
                .setEnabled(config.isDebugEnabled())
                .build();
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    public OnInitGloabListener getOnInitGloabListener() {
        return initListener;
    }

    /**
     * A user is signed in when the stored session was validated in this run.
     */
    public boolean isLogin() {
        // Requires both AccountCenterManager's showing flag, which dispatch and a failed switch
        // set to true, and a non-empty session state on the current UserInfo.
        return AccountCenterManager.isShowing()
                && !StringUtils.isEmpty(DeviceManager.getInstance().getUserInfo().getState());
    }

    /**
     * Shows the login page unless the stored session is still valid.
     */
    public void login(Activity activity, OnLoginFinishedListener listener) {
        accountCenter.login(activity, listener);
    }

    public void logout() {
        LogoutHelper.logout(false, false);
    }

    /**
     * Opens the recharge page for the signed-in user: je yuan, the game's order mark and the
     * product's name; the listener hears the payment's result.
     */
    public void recharge(Activity activity, int je, String mark, String subject,
                         RechargeController.RechargeResultListener listener) {
        // Reads the current user without checking sign-in, so the caller is expected to have
        // logged in first.
        UserInfo user = DeviceManager.getInstance().getUserInfo();
        // The keys are the names the recharge flow reads; je goes in as its decimal string, so 6
        // becomes "6".
        HashMap<String, String> order = new HashMap<String, String>();
        order.put("uid", user.getUid());
        order.put("uname", user.getUserName());
        order.put("token", user.getAccessToken());
        order.put("je", String.valueOf(je));
        order.put("mark", mark);
        order.put("subject", subject);
        // Device details travel as a JSON string inside the order map.
        order.put("device_info", DeviceManager.getInstance().getDeviceJson());
        rechargeController.startRecharge(activity, order, listener);
    }

    public void bindPhone(Activity activity, OnPhoneBindResultListener listener) {
        accountCenter.bindPhone(activity, listener);
    }

    public void checkPhoneBind(OnCheckPhoneBindStateListener listener) {
        accountCenter.checkPhoneBind(listener);
    }

    /**
     * The real-name (ID card) dialog.
     */
    public void nameAuth(Activity activity, NameAuthSuccessListener listener) {
        accountCenter.showNameAuth(activity, listener);
    }

    public void showQuitDialog(Activity activity, OnQuitGameListener listener) {
        accountCenter.showQuitDialog(activity, listener);
    }

    /**
     * The game's forum, a post of it and the game's page, in the game-center app (or the offer to
     * download it).
     */
    public void openForum(Activity activity) {
        accountCenter.openForum(activity);
    }

    public void openPostDetail(Activity activity, int postId) {
        accountCenter.openPostDetail(activity, postId);
    }

    public void openGameDetail(Activity activity) {
        accountCenter.openGameDetail(activity);
    }

    public void setAutoLogin(boolean autoLogin) {
        accountCenter.setAutoLogin(autoLogin);
    }

    public void updateUserName(String name) {
        accountCenter.updateUserName(name);
    }

    public boolean isCodeValid(String code) {
        return accountCenter.isCodeValid(code);
    }

    public String[] getAccountNames() {
        return accountCenter.getAccountNames();
    }

    /**
     * Returns whatever the account manager builds, so callers get a User and not the internal
     * UserInfo.
     */
    public User getUserCopy() {
        return accountCenter.getUserCopy();
    }

    /**
     * Asks the server for a newer version of the game; the listener hears the result.
     */
    public void checkUpdate(Activity activity, OnCheckFinishedListener listener) {
        // UpdateManager is a shared singleton, so the context is set again on each call; the most
        // recent caller's activity is the one used.
        UpdateManager.getInstance().setContext(activity);
        UpdateManager.getInstance().checkUpdate(listener);
    }

    /**
     * Works with whatever context the last checkUpdate call or online configuration load set.
     */
    public void downloadApk(OnDownloadListener listener) {
        UpdateManager.getInstance().downloadApk(listener);
    }

    public void installApk() {
        UpdateManager.getInstance().installApk();
    }

    /**
     * The current user is put aside (UserInfo keeps a backup) and the login page is shown; a switch
     * that fails or is cancelled puts the user back before the listener hears it.
     */
    public void switchAccount(Activity activity, final OnLoginFinishedListener listener) {
        // Runs before login; if the login fails, the callback below restores the user backup and
        // sets the showing flag back to true.
        AccountCenterManager.resetState();
        accountCenter.login(activity, new OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int loginFrom, User user) {
                // The restore happens before the host's listener runs, so the listener already
                // sees the previous user in place.
                if (!success) {
                    DeviceManager.getInstance().getUserInfo().restoreBackup();
                    AccountCenterManager.setShowing(true);
                }
                // The host hears every outcome, success or not, with the dispatcher's code.
                listener.onLoginFinished(success, loginFrom, user);
            }
        });
    }
}
