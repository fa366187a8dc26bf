/*
 * Holds one game's identity and the settings the SDK uses for it, with part of them kept across
 * launches in DeviceManager's string store. The constructor fixes the game key and the host
 * package's name and version; loadConfig then refills the stored fields, and the setter of each
 * stored field writes the new value back under the key loadConfig reads. Switches, ping settings,
 * contact details, action links and the assist list live only in memory and are filled by
 * parseActions, parseAssistList and plain setters. The methods at the end are other names over the
 * same fields.
 */
package cn.m4399.operate.model;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏信息，游戏ID它游戏版本的各种信息。
 */
public class GameInfo {

    private String gameName;
    private String packageName;// 游戏包名
    private String versionName;// 游戏版本名
    private int versionCode;// 游戏版本号
    private String gameKey;
    private String gameUnion;
    private String channel;// 第三方渠道
    /**
     * Starts at "-1", and loadConfig's default for it is "0"; hasForums is false for both.
     */
    private String forumsId = "-1";
    private String clientId;
    private String gameCircleId;
    /**
     * Stays "-1" unless a setter or the store supplies an id, and getGameId returns this value.
     */
    private String gameBoxId = "-1";

    private int switchGameDetail = -1;
    private int switchGameGift = -1;
    private int switchGameStrategy = -1;// 游戏攻略
    private int switchGamePromote = -1;
    // 助手列表
    private List<AssistItem> assistList;
    /**
     * Both start false and are held in memory only.
     */
    private boolean switchGameboxAuthLogin;
    private boolean autoupdateEnabled;
    /**
     * Both flags start true, so isBallEnabled and isCommonServiceShown report true until a setter
     * sets them false.
     */
    private boolean assistantEnabled = true;
    private boolean customerServiceEnabled = true;
    // 共享广州
    private String gzClientKey;
    private String gzClientId;
    /**
     * Both thresholds are 0 until set. The ping aliases below read the first as the fluent or
     * green limit and the second as the normal or orange one.
     */
    private int pingNumOne;
    private int pingNumTwo;
    /**
     * "0" is the no-address marker: hasPingAddress treats it like null or empty.
     */
    private String pingAddress = "0";
    // 是否显示圈子动态开关
    private boolean showDynamic = false;
    //游戏圈动态跳转链接圈子Action
    private String circleAction;
    //游戏圈动态跳转链接圈子Wap
    private String circleWap;
    //游戏圈动态跳转链接攻略Action
    private String radersAction;
    //游戏圈动态跳转链接攻略Wap
    private String radersWap;
    //游戏圈动态跳转链接礼包Action
    private String giftAction;
    //游戏圈动态跳转链接礼包Wap
    private String giftWap;
    //游戏客服联系方式
    private String clientPhone;
    private String clientQq;
    private String clientQqUrl;
    // Whether logins may send the guest account's suid; in memory, set by the online config
    private boolean suidEnabled;

    /**
     * The package name, version name and version code come from DeviceHelper.getPackageInfo on
     * DeviceManager's context, and no method changes them afterwards.
     */
    public GameInfo(String key) {
        gameKey = key;
        PackageInfo pkgInfo = DeviceHelper.getPackageInfo(DeviceManager.getInstance().getContext());
        packageName = pkgInfo.packageName;
        versionName = pkgInfo.versionName;
        versionCode = pkgInfo.versionCode;
    }

    /**
     * Overwrites the in-memory copies with stored ones, so a call after a plain setter such as
     * setGameCircleId replaces that value with the stored one. The defaults passed are empty
     * strings, except null for gameUnion, "0" for forumsId and "-1" for gameBoxId.
     */
    public void loadConfig() {
        DeviceManager preference = DeviceManager.getInstance();
        gameName = preference.getStringOrDefault("game_name", "");
        clientId = preference.getStringOrDefault("client_id", "");
        gameCircleId = preference.getStringOrDefault("game_circle_id", "");
        channel = preference.getStringOrDefault("CANAL_IDENTIFIER", "");
        gameUnion = preference.getStringOrDefault("game_union", null);

        try {
            forumsId = preference.getStringOrDefault("game_forums_id", "0");
            gameBoxId = preference.getStringOrDefault("game_box_id", "-1");
            gzClientKey = preference.getStringOrDefault("guangzhou_client_key", "");
            gzClientId = preference.getStringOrDefault("guangzhou_client_id", "");
        } catch (NumberFormatException e) {
            Logger.logWtf(e.getMessage());
        }
    }

    public String getGameBoxId() {
        return gameBoxId;
    }

    /**
     * Setters of this kind update the field and persist it under its loadConfig key, here
     * "game_box_id".
     */
    public void setGameBoxId(String boxId) {
        gameBoxId = boxId;
        DeviceManager.getInstance().putString("game_box_id", boxId);
    }

    public void parseAssistList(JSONArray jsonArray) {
        assistList = new ArrayList<AssistItem>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                AssistItem item = AssistItem.fromJson(jsonArray.optJSONObject(i));
                if (item != null) {
                    assistList.add(item);
                }
            }
        }
    }

    /**
     * json must not be null. A missing key sets its field to an empty string, because optString
     * without a fallback returns one, so a later call clears any links the new object lacks.
     */
    public void parseActions(JSONObject json) {
        circleAction = json.optString("game_circle_action");
        circleWap = json.optString("game_circle_wap");
        radersAction = json.optString("raiders_action");
        radersWap = json.optString("raiders_wap");
        giftAction = json.optString("gift_action");
        giftWap = json.optString("gift_wap");
    }

    public String getCircleAction() {
        return circleAction;
    }

    public String getCircleWap() {
        return circleWap;
    }

    public String getRadersAction() {
        return radersAction;
    }

    public String getRadersWap() {
        return radersWap;
    }

    public String getGiftAction() {
        return giftAction;
    }

    public String getGiftWap() {
        return giftWap;
    }

    public String getGameName() {
        return gameName;
    }

    /**
     * Persisted under "game_name", which loadConfig reads back.
     */
    public void setGameName(String name) {
        gameName = name;
        DeviceManager.getInstance().putString("game_name", name);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    /**
     * Persisted under "game_union". loadConfig's default for that key is null, so getGameUnion may
     * return null where the other stored strings default to empty.
     */
    public void setGameUnion(String union) {
        gameUnion = union;
        DeviceManager.getInstance().putString("game_union", union);
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Stored under "CANAL_IDENTIFIER", the same key loadConfig reads into channel; setChannelId
     * below goes through here too.
     */
    public void setChannel(String channelID) {
        channel = channelID;
        DeviceManager.getInstance().putString("CANAL_IDENTIFIER", channel);
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getForumsId() {
        return forumsId;
    }

    /**
     * Persisted under "game_forums_id"; hasForums reads the new value at once.
     */
    public void setForumsId(String forumsId) {
        this.forumsId = forumsId;
        DeviceManager.getInstance().putString("game_forums_id", forumsId);
    }

    public void reserved1(String s) {
    }

    public void reserved2(String s) {
    }

    /**
     * 是否有游戏论坛
     */
    public boolean hasForums() {
        // A forums id counts only when it parses to a value above zero: "-1" and "0" give false,
        // and "1234" gives true.
        return StringUtils.parseLong(forumsId, 0L) > 0L;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Persisted under "client_id", which loadConfig reads back.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        DeviceManager.getInstance().putString("client_id", clientId);
    }

    public String getGameCircleId() {
        return gameCircleId;
    }

    /**
     * Only changes the in-memory field. Unlike setClientId, it writes nothing to the store, so
     * loadConfig later reads the stored "game_circle_id" back.
     */
    public void setGameCircleId(String gameCircleId) {
        this.gameCircleId = gameCircleId;
    }

    public boolean isSwitchGameboxAuthLogin() {
        return switchGameboxAuthLogin;
    }

    public void setSwitchGameboxAuthLogin(boolean switchGameboxAuthLogin) {
        this.switchGameboxAuthLogin = switchGameboxAuthLogin;
    }

    public boolean isAutoupdateEnabled() {
        return autoupdateEnabled;
    }

    public void setAutoupdateEnabled(boolean autoupdateEnabled) {
        this.autoupdateEnabled = autoupdateEnabled;
    }

    public boolean isAssistantEnabled() {
        return assistantEnabled;
    }

    public void setAssistantEnabled(boolean assistantEnabled) {
        this.assistantEnabled = assistantEnabled;
    }

    public void setGzClientKey(String key) {
        gzClientKey = key;
        DeviceManager.getInstance().putString("guangzhou_client_key", key);
    }

    public void setGzClientId(String id) {
        gzClientId = id;
        DeviceManager.getInstance().putString("guangzhou_client_id", id);
    }

    /**
     * True only when the key and the id are both non-empty. Each half is persisted by its own
     * setter, so one can be stored without the other.
     */
    public boolean hasGuangzhouClient() {
        return !StringUtils.isEmpty(gzClientKey) && !StringUtils.isEmpty(gzClientId);
    }

    public String getPingAddress() {
        return pingAddress;
    }

    public void setPingAddress(String pingAddress) {
        this.pingAddress = pingAddress;
    }

    /**
     * Null, "" and "0" give false; any other text, such as a host name, gives true. isPingEnabled
     * and isPingShown both return this.
     */
    public boolean hasPingAddress() {
        return !TextUtils.isEmpty(pingAddress) && !pingAddress.equals("0");
    }

    public int getPingNumOne() {
        return pingNumOne;
    }

    public void setPingNumOne(int pingNumOne) {
        this.pingNumOne = pingNumOne;
    }

    public int getPingNumTwo() {
        return pingNumTwo;
    }

    public void setPingNumTwo(int pingNumTwo) {
        this.pingNumTwo = pingNumTwo;
    }

    public boolean isShowDynamic() {
        return showDynamic;
    }

    public void setShowDynamic(boolean showDynamic) {
        this.showDynamic = showDynamic;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public String getClientQq() {
        return clientQq;
    }

    public void setClientQq(String clientQq) {
        this.clientQq = clientQq;
    }

    public String getClientQqUrl() {
        return clientQqUrl;
    }

    public void setClientQqUrl(String clientQqUrl) {
        this.clientQqUrl = clientQqUrl;
    }

    public boolean isCustomerServiceEnabled() {
        return customerServiceEnabled;
    }

    public void setCustomerServiceEnabled(boolean customerServiceEnabled) {
        this.customerServiceEnabled = customerServiceEnabled;
    }

    public void reserved3(String s) {
    }

    public void reserved4(String s) {
    }

    public void reserved5(String s) {
    }

    public void reserved6(String s) {
    }

    public void reserved7(String s) {

    }

    public boolean isSuidEnabled() {
        return suidEnabled;
    }

    public void setSuidEnabled(boolean suidEnabled) {
        this.suidEnabled = suidEnabled;
    }

    // Other names the callers use
    public void setChannelId(String channelId) { setChannel(channelId); }
    public String getChannelId() { return getChannel(); }
    public boolean isAutoUpdateEnabled() { return isAutoupdateEnabled(); }
    public String getVersion() { return getVersionName(); }
    /**
     * The service names read the client contact fields, which only their setters fill.
     */
    public String getServiceQq() { return getClientQq(); }
    public String getServiceUrl() { return getClientQqUrl(); }
    public String getServicePhone() { return getClientPhone(); }
    /**
     * Returns the game box id, not gameKey.
     */
    public String getGameId() { return getGameBoxId(); }
    public String getName() { return getGameName(); }
    public String getForumId() { return getForumsId(); }
    public String getCircleUrl() { return getCircleWap(); }
    public String getGiftUrl() { return getGiftWap(); }
    public String getStrategyAction() { return getRadersAction(); }
    public String getStrategyUrl() { return getRadersWap(); }
    public boolean isCommonServiceShown() { return isCustomerServiceEnabled(); }
    public boolean isBallEnabled() { return isAssistantEnabled(); }
    public boolean isPingEnabled() { return hasPingAddress(); }
    public boolean isPingShown() { return hasPingAddress(); }
    public String getPingHost() { return getPingAddress(); }
    /**
     * The fluent and green names both read pingNumOne; the normal and orange names below both read
     * pingNumTwo.
     */
    public int getPingFluentThreshold() { return getPingNumOne(); }
    public int getPingGreenLimit() { return getPingNumOne(); }
    public int getPingNormalThreshold() { return getPingNumTwo(); }
    public int getPingOrangeLimit() { return getPingNumTwo(); }
    /**
     * Reads the showDynamic switch, which starts false.
     */
    public boolean isShareEnabled() { return isShowDynamic(); }

    @Override
    public String toString() {
        // Lists the fields set through this class; suidEnabled is not included. The assist list
        // prints through AssistItem.toString and shows null until parseAssistList runs.
        final StringBuilder sb = new StringBuilder("GameInfo{");
        sb.append("gameName='").append(gameName).append('\'');
        sb.append(", pkgName='").append(packageName).append('\'');
        sb.append(", version='").append(versionName).append('\'');
        sb.append(", versionCode=").append(versionCode);
        sb.append(", gameKey='").append(gameKey).append('\'');
        sb.append(", gameUnion='").append(gameUnion).append('\'');
        sb.append(", channel='").append(channel).append('\'');
        sb.append(", forumsID='").append(forumsId).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", gameCircleId='").append(gameCircleId).append('\'');
        sb.append(", gameBoxId='").append(gameBoxId).append('\'');
        sb.append(", switchGameDetail=").append(switchGameDetail);
        sb.append(", switchGameGift=").append(switchGameGift);
        sb.append(", switchGameStrategy=").append(switchGameStrategy);
        sb.append(", switchGamePromote=").append(switchGamePromote);
        sb.append(", mAssistList=").append(assistList);
        sb.append(", switchGameboxAuthLogin=").append(switchGameboxAuthLogin);
        sb.append(", autoupdateEnabled=").append(autoupdateEnabled);
        sb.append(", assistantEnabled=").append(assistantEnabled);
        sb.append(", gzClientKey='").append(gzClientKey).append('\'');
        sb.append(", gzClientId='").append(gzClientId).append('\'');
        sb.append(", pingNumOne=").append(pingNumOne);
        sb.append(", pingNumTwo=").append(pingNumTwo);
        sb.append(", pingAddress='").append(pingAddress).append('\'');
        sb.append(", isShowDynamic=").append(showDynamic);
        sb.append(", circleAction='").append(circleAction).append('\'');
        sb.append(", circleWap='").append(circleWap).append('\'');
        sb.append(", radersAction='").append(radersAction).append('\'');
        sb.append(", radersWap='").append(radersWap).append('\'');
        sb.append(", giftAction='").append(giftAction).append('\'');
        sb.append(", giftWap='").append(giftWap).append('\'');
        sb.append(", clientPhone='").append(clientPhone).append('\'');
        sb.append(", clientQq='").append(clientQq).append('\'');
        sb.append(", clientQqUrl='").append(clientQqUrl).append('\'');
        sb.append(", customerServiceEnabled=").append(customerServiceEnabled);
        sb.append('}');
        return sb.toString();
    }
}
