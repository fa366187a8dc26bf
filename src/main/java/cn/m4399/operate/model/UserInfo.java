/*
 * Keeps the logged-in account's state in memory and mirrors most of it into DeviceManager's string
 * store, under keys that the constructor reads back and buildSaveMap writes. Server replies refill
 * it through three methods: updateFromLogin keeps the values in memory unless saveToStorage
 * follows it, while updateFromServer and mergeFromJson persist at once. clear snapshots the
 * identity fields into a backup before blanking them, and restoreBackup copies them back. The
 * guest suid store is created only in checkStoragePermission, which may also request a temporary
 * user; updateFromLogin and getCachedSuid read that store afterwards. Most setters write their
 * value to storage as text as soon as they are called.
 */
package cn.m4399.operate.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import cn.m4399.common.permission.OptionalPermissionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.SuidStore;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import com.welvaren.tempaccount.OnGetTempUserCallBack;
import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.TempUserManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The account info of user logged in.
 */
public class UserInfo {
    // For Vip
    public static String popKeySuffix = "VIP_DOT_POP_KEY_SUFFIX";
    /**
     * Appended to userName to form the per-account key that setPercenterDotShown writes;
     * popKeySuffix above plays the same role for the pop-dot flag.
     */
    public static String percenterKeySuffix = "VIP_DOT_PERCENTER_SUFFIX";

    /**
     * Stored under "state", with authCode under "code"; isUserReady needs both to be non-empty.
     */
    private String loginState;
    private String authCode;
    private String userName;
    private String nick;
    private String uid;
    private String bindedPhone;
    private String serverSerial;
    private String avatar;
    private String hello;
    private String accessToken;
    private String accountType;
    /**
     * The login suid, stored under "suid", is "-1" when nothing is stored. The guest suid fetched
     * by requestTempUser lives in suidStore, not here.
     */
    private String suid;
    /**
     * Null until checkStoragePermission runs. Afterwards it holds the temp-user suid and a flag
     * recording whether a login has already used that suid.
     */
    private SuidStore suidStore;
    private boolean activated;
    /**
     * Defaults to -1 both when nothing is stored and when a reply lacks phone_bound.
     */
    private int phoneBound;
    private boolean idChecked, idCheckedReal;
    private int idcardState;
    private boolean idcardEditable;
    private int vipState;
    private String vipQq, vipQqName;
    // 1 once the user asked the server to stop the customer-service popup
    private int closeAlertState;
    // 备份
    private UserInfo backup;
    /**
     * Stays -1 until setLoginValidateType is called. The four login-validate fields live only in
     * memory and are not touched by clear or restoreBackup.
     */
    private int loginValidateType = -1;
    private String loginValidateUrl;
    private String loginValidateParam;
    private String loginValidateToken;

    /**
     * Rebuilds the account from the values buildSaveMap last stored, defaulting to a logged-out
     * state. avatar and hello are not stored, so they start empty.
     */
    public UserInfo() {
        DeviceManager dm = DeviceManager.getInstance();
        this.loginState = dm.getStringOrDefault("state", "");
        this.authCode = dm.getStringOrDefault("code", "");
        this.userName = dm.getStringOrDefault("USER_NAME", "");
        this.nick = dm.getStringOrDefault("NICK", "");
        this.uid = dm.getStringOrDefault("UID", "");
        this.bindedPhone = dm.getStringOrDefault("bindedphone", "");
        this.serverSerial = dm.getStringOrDefault("SERVER_SERIAL", "");
        this.avatar = "";
        this.accessToken = dm.getStringOrDefault("access_token", "");
        // Normalizes the stored type and writes it back, so merely constructing a UserInfo, the
        // backup copy included, rewrites account_type in storage.
        setAccountType(dm.getStringOrDefault("account_type", ""));
        this.suid = dm.getStringOrDefault("suid", "-1");
        this.hello = "";
        this.idChecked = Boolean.parseBoolean(dm.getStringOrDefault("id_checked", "false"));
        this.idCheckedReal = Boolean.parseBoolean(dm.getStringOrDefault("id_checked_real", "false"));
        // Numbers are stored as decimal text by buildSaveMap and parsed back here.
        this.idcardState = Integer.parseInt(dm.getStringOrDefault("idcard_state", "0"));
        this.activated = Boolean.parseBoolean(dm.getStringOrDefault("activated", "false"));
        this.phoneBound = Integer.parseInt(dm.getStringOrDefault("phone_bound", "-1"));
    }

    /**
     * Falls back to username when nick is missing or JSON null: {"username":"amy","nick":null}
     * yields "amy".
     */
    private String parseNick(JSONObject param) {
        String nick;
        if (param.isNull("nick")) {
            nick = param.optString("username", "");
        } else {
            nick = param.optString("nick", "");
        }
        return nick;
    }

    private void saveBackup() {
        // Only a logged-in state is snapshotted, so calling clear twice keeps the first backup
        // instead of overwriting it with blanks.
        if (!TextUtils.isEmpty(loginState)) {
            // Copies exactly the fields that restoreBackup reads back; the copy's other fields
            // just hold whatever its constructor loaded from storage.
            this.backup = new UserInfo();
            this.backup.loginState = this.loginState;
            this.backup.authCode = this.authCode;
            this.backup.userName = this.userName;
            this.backup.nick = this.nick;
            this.backup.uid = this.uid;
            this.backup.bindedPhone = this.bindedPhone;
            this.backup.serverSerial = this.serverSerial;
            this.backup.avatar = this.avatar;
            this.backup.hello = this.hello;
            this.backup.accessToken = this.accessToken;
            this.backup.accountType = this.accountType;
            this.backup.idcardEditable = this.idcardEditable;
        }
    }

    @SuppressLint("DefaultLocale")
    private String normalizeAccountType(String accountType) {
        String account = "unknow";
        if (accountType.toLowerCase().equals("4399")) {
            account = "4399";
        } else if (accountType.toLowerCase().equals("qq")) {
            account = "qq";
        } else if (accountType.toLowerCase().equals("weibo")) {
            account = "weibo";
        }
        return account;
    }

    private void requestTempUser() {
        // Each outcome writes only suidStore, never this.suid. A null user sets "0", and a temp
        // user already bound to a name also sets "0" and is marked used. Otherwise the returned
        // suid is stored, and it is marked unused when it differs from the current one.
        OnGetTempUserCallBack callback = new OnGetTempUserCallBack() {

            @Override
            public void onSucceed(TempUser user) {
                if (user == null) {
                    suidStore.setSuid("0");
                } else {
                    if (!TextUtils.isEmpty(user.getBindedName())) {
                        // 已绑定帐号的临时帐号，设置为游客
                        suidStore.setSuid("0");
                        // 设置为已使用
                        suidStore.setHadUsedSuid(true);
                    } else {
                        String newSuid = user.getSuid();
                        if (newSuid != null && !newSuid.equals(suidStore.getSuid())) {
                            // 使用新的suid
                            suidStore.setHadUsedSuid(false);
                        }
                        // 设置suid
                        suidStore.setSuid(user.getSuid());
                    }
                }
                Logger.logVerbose("OnGetTempUserCallBack, onSucceed: " + user);
            }

            @Override
            public void onFailed(int resultCode, String resultMsg) {
                // checkStoragePermission treats "-1" as having no suid, so a failed or cancelled
                // request is retried the next time permission is granted.
                suidStore.setSuid("-1");
                Logger.logVerbose("OnGetTempUserCallBack, onFailed: [" + resultCode + ", " + resultMsg + "]");
            }

            @Override
            public void onCancel() {
                suidStore.setSuid("-1");
                Logger.logVerbose("OnGetTempUserCallBack, onCacel...");

            }
        };
        TempUserManager.setGameKey(OperateCenter.getInstance().getConfig().getGameKey());
        TempUserManager.setDebugMode(false);
        TempUserManager.requestTempUser(DeviceManager.getInstance().getContext(), 30 * 1000L, callback);
    }

    /**
     * Notifies anti-indulgence and sets the device active, then fills the account from a login
     * reply. Nothing is persisted here, which is why updateAndSave chains saveToStorage.
     */
    public UserInfo updateFromLogin(JSONObject param) {
        DeviceManager.getInstance().getAntiIndulgeControl().onLogin();
        DeviceManager.getInstance().setActive(true);
        this.loginState = param.optString("state", "");
        this.authCode = param.optString("code", "");
        this.userName = param.optString("username", "");
        this.nick = parseNick(param);
        this.uid = param.optString("uid", "");
        this.bindedPhone = param.optString("bindedphone", "");
        this.avatar = param.optString("avatar_middle", "");
        this.hello = param.optString("hello", "");
        this.accessToken = param.optString("access_token", "");
        // Stored as received with a "4399" default; it does not go through normalizeAccountType as
        // it does in setAccountType.
        this.accountType = param.optString("account_type", "4399");
        // 服务器序号
        this.serverSerial = "0";
        this.activated = param.optBoolean("activated", false);
        this.phoneBound = param.optInt("phone_bound", -1);
        this.idChecked = param.optBoolean("id_checked", false);
        this.idCheckedReal = param.optBoolean("id_checked_real", false);
        this.idcardState = param.optInt("idcard_state", 0);
        this.vipState = param.optInt("vip_state", 0);
        idcardEditable = param.optBoolean("idcard_editable");
        this.vipQq = param.optString("vip_qq", "");
        this.vipQqName = param.optString("vip_qq_name", "");
        // The suid is taken from the reply only after checkStoragePermission has created the
        // store. If the login suid equals the stored guest suid, that guest suid is marked used,
        // so getCachedSuid switches to this.suid.
        if (suidStore != null) {
            String oldSuid = suidStore.getSuid();
            this.suid = param.optString("suid", "");
            // 使用登录的suid
            if (TextUtils.equals(suid, oldSuid)) {
                suidStore.setHadUsedSuid(true);
            }
        }

        return this;
    }

    public UserInfo saveToStorage() {
        DeviceManager.getInstance().putAll(buildSaveMap());
        return this;
    }

    public UserInfo updateAndSave(JSONObject param) {
        return updateFromLogin(param).saveToStorage();
    }

    // 登录信息
    public UserInfo applyLoginResult(JSONObject param, String extra) {
        // extra is not read; the result is the same as updateAndSave.
        return updateAndSave(param);
    }

    /**
     * Works like updateFromLogin, but forces the account type to "4399", keeps the current suid
     * and serverSerial, skips the anti-indulgence and active calls, and persists at once.
     */
    public UserInfo updateFromServer(JSONObject param) {
        this.loginState = param.optString("state", "");
        this.authCode = param.optString("code", "");
        this.userName = param.optString("username", "");
        this.nick = parseNick(param);
        this.uid = param.optString("uid", "");
        this.bindedPhone = param.optString("bindedphone", "");
        this.avatar = param.optString("avatar_middle", "");
        this.hello = param.optString("hello", "");
        this.accessToken = param.optString("access_token", "");
        this.accountType = "4399";
        this.activated = param.optBoolean("activated", false);
        this.phoneBound = param.optInt("phone_bound", -1);
        this.idChecked = param.optBoolean("id_checked", false);
        this.idCheckedReal = param.optBoolean("id_checked_real", false);
        this.idcardState = param.optInt("idcard_state", 0);
        this.vipState = param.optInt("vip_state", 0);
        idcardEditable = param.optBoolean("idcard_editable");
        this.vipQq = param.optString("vip_qq", "");
        this.vipQqName = param.optString("vip_qq_name", "");
        DeviceManager.getInstance().putAll(buildSaveMap());
        return this;
    }

    /**
     * Only state and code keep their current values when their key is missing. Every other field,
     * suid included, falls back to its default, so a partial reply blanks the fields it omits. The
     * result is persisted at once.
     */
    public UserInfo mergeFromJson(JSONObject param) {
        loginState = param.optString("state", loginState);
        authCode = param.optString("code", authCode);
        nick = param.optString("nick", "");
        uid = param.optString("uid");
        suid = param.optString("suid", "");
        bindedPhone = param.optString("bindedphone", "");
        userName = param.optString("username", "");
        avatar = param.optString("avatar_middle", "");
        hello = param.optString("hello", "");
        accessToken = param.optString("access_token", "");
        accountType = param.optString("account_type", "4399");
        activated = param.optBoolean("activated", false);
        phoneBound = param.optInt("phone_bound", -1);
        idChecked = param.optBoolean("id_checked", false);
        idCheckedReal = param.optBoolean("id_checked_real", false);
        idcardState = param.optInt("idcard_state", 0);
        vipState = param.optInt("vip_state", 0);
        idcardEditable = param.optBoolean("idcard_editable");
        vipQq = param.optString("vip_qq", "");
        vipQqName = param.optString("vip_qq_name", "");
        DeviceManager.getInstance().putAll(buildSaveMap());
        return this;
    }

    public UserInfo clear() {
        // Must come before the blanking below, because saveBackup only copies while loginState is
        // still non-empty.
        saveBackup();
        loginState = "";
        authCode = "";
        userName = "";
        nick = "";
        uid = "";
        bindedPhone = "";
        serverSerial = "0";
        avatar = "";
        hello = "";
        accessToken = "";
        // An empty type is stored as "unknow", because buildSaveMap reads it through
        // getAccountType. suid, activation and the ID-card flags keep their values.
        accountType = "";
        idcardEditable = false;
        DeviceManager.getInstance().putAll(buildSaveMap());
        return this;
    }

    /**
     * Changes memory only; call saveToStorage to write the restored values back. Does nothing when
     * no backup was taken.
     */
    public void restoreBackup() {
        if (backup != null) {
            loginState = backup.loginState;
            authCode = backup.authCode;
            userName = backup.userName;
            nick = backup.nick;
            uid = backup.uid;
            bindedPhone = backup.bindedPhone;
            serverSerial = backup.serverSerial;
            avatar = backup.avatar;
            hello = backup.hello;
            accessToken = backup.accessToken;
            accountType = backup.accountType;
            idcardEditable = backup.idcardEditable;
        }
    }

    /**
     * Creates a fresh SuidStore on each call, then asks for read-storage permission. On grant, a
     * temp user is requested only when the store has no usable suid, and the callback gets success
     * right away without waiting for that request. On denial the game is quit and the callback is
     * never called.
     */
    public void checkStoragePermission(final AsyncCallback callback) {
        suidStore = new SuidStore();

        OptionalPermissionCallback permissionCallback = new OptionalPermissionCallback() {
            @Override
            public void onGranted() {
                String oldSuid = suidStore.getSuid();
                if (TextUtils.isEmpty(oldSuid) || "-1".equals(oldSuid)) {
                    requestTempUser();
                }

                callback.onResult(new AsyncResult(0, true, ""));
            }

            @Override
            public void onDenied() {
                DeviceManager.getInstance().quitGame();
            }
        };
        // 申请存储权限
        DeviceManager
                .getInstance()
                .getPermissionManager()
                .requestPermission(
                        DeviceManager.getInstance().getContext(),
                        permissionCallback,
                        ResourceHelper.getString("m4399_rationale_storage_permission_for_config"),
                        Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns "" unless hasGuangzhouClient() is true. In that case the store's suid is returned
     * while it is unused; once a login has marked it used, this.suid is returned instead. Example:
     * an unused store suid "12" gives "12", and after a login with suid "12" it gives this.suid.
     * checkStoragePermission must have run first.
     */
    public String getCachedSuid() {
        if (DeviceManager.getInstance().getGameInfo().hasGuangzhouClient()) {
            String suid = suidStore.getSuid();
            if (!suidStore.hadUsedSuid()) {
                return suid;
            } else {
                String loginSuid = getSuid();
                if (loginSuid != null) {
                    return loginSuid;
                }
            }
        }
        return "";
    }

    /**
     * toUser, toUserCopy and clone each build a new User from the current field values.
     */
    public User toUser() {
        return new User(uid, suid, userName, nick, loginState, activated, phoneBound, idChecked, bindedPhone,
                vipState, idCheckedReal, idcardState, idcardEditable);
    }

    // GetSet

    public String getState() {
        return loginState;
    }

    public String getCode() {
        return authCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getNick() {
        return nick;
    }

    public String getUid() {
        return uid;
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public String getServerSerial() {
        return serverSerial;
    }

    /**
     * Persists the new value at once; updateFromLogin later resets the in-memory value to "0".
     */
    public void setServerSerial(String serverSerial) {
        this.serverSerial = serverSerial;
        DeviceManager.getInstance().putString("SERVER_SERIAL", serverSerial);
    }

    public User toUserCopy() {
        return new User(uid, suid, userName, nick, loginState, activated, phoneBound, idChecked, bindedPhone,
                vipState, idCheckedReal, idcardState, idcardEditable);
    }

    public String getAvatar() {
        return avatar;
    }

    public String getHello() {
        return hello;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountType() {
        // An empty type reads as "unknow", the same fallback that normalizeAccountType uses.
        if (StringUtils.isEmpty(accountType)) {
            return "unknow";
        }
        return accountType;
    }

    /**
     * Persists the normalized value at once under account_type.
     */
    public void setAccountType(String accountType) {
        this.accountType = normalizeAccountType(accountType);
        DeviceManager.getInstance().putString("account_type", this.accountType);
    }

    public synchronized final String getSuid() {
        return suid;
    }

    // Operations
    public HashMap<String, String> buildSaveMap() {
        // The keys match the constructor's reads. avatar, hello, the vip fields, idcardEditable
        // and closeAlertState are left out, so they are not restored on the next construction.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("USER_NAME", getUserName());
        map.put("NICK", getNick());
        map.put("UID", getUid());
        map.put("suid", getSuid());
        map.put("state", getState());
        map.put("code", getCode());
        map.put("bindedphone", getBindedPhone());
        map.put("access_token", getAccessToken());
        map.put("account_type", getAccountType());
        map.put("SERVER_SERIAL", getServerSerial());
        // Booleans and ints become text through + "", the form that the constructor parses back.
        map.put("id_checked", isIdChecked() + "");
        map.put("id_checked_real", isIdCheckedReal() + "");
        map.put("idcard_state", getIdcardState() + "");
        map.put("phone_bound", getPhoneBound() + "");
        map.put("activated", isActivated() + "");
        return map;
    }

    @Override
    public String toString() {
        return "UserInfo [state=" + loginState + ", code=" + authCode + ", name=" + userName + ", nick=" + nick
                + ", uid=" + uid + ", bindedPhone=" + bindedPhone + ", server=" + serverSerial + ", avatar=" + avatar
                + ", loginValidateType=" + loginValidateType + ", loginValidateUrl="
                + loginValidateUrl + ", accessToken=" + accessToken + ", accountType=" + accountType + ", gzUid="
                + suid + "]";
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Like the other setters that call DeviceManager below, this writes the value to storage as
     * text immediately, so it persists without saveToStorage.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
        DeviceManager.getInstance().putString("activated", activated + "");
    }

    public boolean isIdChecked() {
        return idChecked;
    }

    public void setIdChecked(boolean idChecked) {
        this.idChecked = idChecked;
        DeviceManager.getInstance().putString("id_checked", idChecked + "");
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    public void setIdCheckedReal(boolean idCheckedReal) {
        this.idCheckedReal = idCheckedReal;
        DeviceManager.getInstance().putString("id_checked_real", idCheckedReal + "");
    }

    public int getIdcardState() {
        return idcardState;
    }

    public void setIdcardState(int idcardState) {
        this.idcardState = idcardState;
        DeviceManager.getInstance().putString("idcard_state", idcardState + "");
    }

    public String getVipQq() {
        return vipQq;
    }

    public int getVipState() {
        return vipState;
    }

    public boolean isIdcardEditable() {
        return idcardEditable;
    }

    public void setVipState(int vipState) {
        this.vipState = vipState;
        DeviceManager.getInstance().putString("vip_state", vipState + "");
    }

    public String getVipQqName() {
        return vipQqName;
    }

    public int getPhoneBound() {
        return phoneBound;
    }

    public void setPhoneBound(int phoneBound) {
        this.phoneBound = phoneBound;
        DeviceManager.getInstance().putString("phone_bound", phoneBound + "");
    }

    // 转换成共享的User对象
    @Override
    public User clone() {
        return new User(getUid(), getSuid(), getUserName(), getNick(), getState(), isActivated(),
                getPhoneBound(), isIdChecked(), getBindedPhone(), getVipState(), isIdCheckedReal(),
                getIdcardState(), isIdcardEditable());
    }

    public int getCloseAlertState() {
        return closeAlertState;
    }

    /**
     * Kept in memory only; buildSaveMap does not include it.
     */
    public void setCloseAlertState(int closeAlertState) {
        this.closeAlertState = closeAlertState;
    }

    /**
     * Float ball (AssistBallController): the ball's red dot is the VIP reminder, marked seen with
     * the pop-dot key once the ball is clicked. The server sends no per-user ball switch, so every
     * user has the ball (the game's own switch is GameInfo.isBallEnabled). A user is ready once
     * login gave state and code (same test as LoginValidator.onServerError).
     */
    public boolean isAssistHidden() { return isPopDotShown(); }
    /**
     * Writes the same per-user pop-dot key that isAssistHidden reads, so the value is stored and
     * differs by userName.
     */
    public void setBallHidden(boolean hidden) { setPopDotShown(hidden); }
    public boolean isBallEnabled() { return true; }
    public boolean isUserReady() { return !StringUtils.isEmpty(loginState) && !StringUtils.isEmpty(authCode); }

    /**
     * NameAuthenticationDialog: the alternate hints and copy tip are for a user whose ID card is
     * already on file (states other than 0 and 4, "not filled in"), who edits it.
     */
    public boolean useAlternateText() { return idcardState != 0 && idcardState != 4; }

    /**
     * Heartbeat's adult flag (AntiUtils.toPopType): the ID-card state, whose 0 and 4 both mean
     * "not filled in".
     */
    public int getAdultFlag() { return getIdcardState(); }

    // Other names the callers use
    public String getQq() { return getVipQq(); }
    public String getServiceQq() { return getVipQq(); }
    public String getUserId() { return getUid(); }
    public String getToken() { return getAccessToken(); }

    public void setPercenterDotShown(boolean on) {
        // The key is userName plus the suffix, for example "amyVIP_DOT_PERCENTER_SUFFIX"; after
        // clear, userName is empty and the bare suffix is used as the key.
        DeviceManager.getInstance().putString(userName + percenterKeySuffix, on + "");
    }

    public void setPopDotShown(boolean on) {
        DeviceManager.getInstance().putString(userName + popKeySuffix, on + "");
    }

    public boolean isPopDotShown() {
        // A key that was never written reads as false.
        return Boolean.parseBoolean(DeviceManager.getInstance()
                .getStringOrDefault(userName + popKeySuffix, "false"));
    }

    public int getLoginValidateType() {
        return loginValidateType;
    }

    public void setLoginValidateType(int loginValidateType) {
        this.loginValidateType = loginValidateType;
    }

    public String getLoginValidateUrl() {
        return loginValidateUrl;
    }

    public void setLoginValidateUrl(String loginValidateUrl) {
        this.loginValidateUrl = loginValidateUrl;
    }

    public String getLoginValidateParam() {
        return loginValidateParam;
    }

    public void setLoginValidateParam(String loginValidateParam) {
        this.loginValidateParam = loginValidateParam;
    }

    public String getLoginValidateToken() {
        return loginValidateToken;
    }

    public void setLoginValidateToken(String loginValidateToken) {
        this.loginValidateToken = loginValidateToken;
    }

}
