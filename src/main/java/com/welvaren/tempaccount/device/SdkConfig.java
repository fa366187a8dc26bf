package com.welvaren.tempaccount.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welvaren.xutils.http.RequestParams;

import java.net.URLEncoder;

public class SdkConfig {

    /** Set by the host through TempUserManager.setGameKey; nothing is requested without it. */
    public static String gameKey = "";

    public static String clientId = "";

    /** The game's client key from get_shouyou_game; requests are signed with md5(deviceId + clientKey). */
    public static String clientKey = "";

    public static String sessionToken = "";

    public static String sessionKey = "";

    public static String bindFlag = "0";

    public static boolean isEnabled() {
        return !TextUtils.isEmpty(gameKey);
    }

    public static boolean isLoggedIn() {
        return (TextUtils.isEmpty(sessionToken) ? false : true);
    }

    public String appVersion = "";
    public String networkType = "";
    public String carrierName = "";
    public String screenSize = "";
    public String did = "";
    public String deviceId = "";
    public String packageType = "";
    public String channelId = "";
    public String serverId = "0";
    public String areaId = "0";
    public String osName = "android";
    public String deviceType = "android";
    public String comeFrom = "0";
    public String display = "mobile";
    public String responseType = "token";
    public String rootStatus = "0";
    public String checkCode = "0";
    public String osVersion = "";
    public String deviceModel = "";
    public int screenWidth = 0;
    public int screenHeight = 0;

    private static SdkConfig instance;
    private static long lastRefreshTime = 0;

    private SdkConfig(Context context) {
        this.init(context);
    }

    public static SdkConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (SdkConfig.class) {
                if (instance == null) {
                    instance = new SdkConfig(context);
                }
            }
        }

        if (instance != null && context != null) {
            long cur = System.currentTimeMillis();
            if ((cur- lastRefreshTime) >1000 * 6) { // 6秒内不再刷新
                instance.refresh(context);
            }
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    private void refresh(Context context) {
        this.networkType = NetworkUtil.getNetworkType(context);
        this.carrierName = SignUtils.getCarrierName(context);
        lastRefreshTime = System.currentTimeMillis();
    }

    @SuppressLint({"MissingPermission", "DefaultLocale"})
    private void init(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            this.appVersion = packageInfo.versionName != null ? packageInfo.versionName : "";
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        this.networkType = NetworkUtil.getNetworkType(context);
        this.carrierName = SignUtils.getCarrierName(context);
        this.screenSize = this.screenWidth + "*" + this.screenHeight;

        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Throwable e) {
            // no permission or no telephony service
        }
        if (deviceId == null) {
            deviceId = "0000000000000";
        }

        this.did = deviceId;
        this.deviceId = deviceId;

        String sdkCid = "channel_219";
        if (sdkCid != null && !sdkCid.trim().equals("")) {
            sdkCid = sdkCid.replace("channel_", "");
        }
        this.channelId = sdkCid.replace("channel_", "");
        this.packageType = "packageType_1";
        this.deviceModel = Build.MODEL != null ? Build.MODEL : "";
        this.osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
        String appName = getAppName(context);
        lastRefreshTime = System.currentTimeMillis();

        String packageName = context.getPackageName();
        this.rootStatus = SignUtils.checkRootStatus();
    }

    private static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String name = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }


    public void putParams(RequestParams param) {
        param.addQueryParameter("client_id", URLEncoder.encode(clientId));
        param.addQueryParameter("channel_id", URLEncoder.encode(channelId));
        param.addQueryParameter("serverId", URLEncoder.encode(serverId));
        param.addQueryParameter("packageType", URLEncoder.encode(packageType));
        param.addQueryParameter("sdkVersion", URLEncoder.encode("2.2.1"));

        param.addQueryParameter("did", URLEncoder.encode(did));
        param.addQueryParameter("device_id", URLEncoder.encode(deviceId));

        param.addQueryParameter("appVersion", URLEncoder.encode(appVersion));
        param.addQueryParameter("osVersion", URLEncoder.encode(osVersion));
        param.addQueryParameter("nm", URLEncoder.encode(networkType));
        param.addQueryParameter("areaId", URLEncoder.encode(areaId));
        param.addQueryParameter("screen", URLEncoder.encode(screenSize));
        param.addQueryParameter("os", URLEncoder.encode(osName));
        param.addQueryParameter("comeFrom", URLEncoder.encode(comeFrom));
        param.addQueryParameter("display", URLEncoder.encode(display));
        param.addQueryParameter("response_type", URLEncoder.encode(responseType));
        param.addQueryParameter("mno", URLEncoder.encode(carrierName));
        param.addQueryParameter("deviceType", URLEncoder.encode(deviceType));
        param.addQueryParameter("device", URLEncoder.encode(deviceModel));

        String ICData = String.format("%s|bk:%s|cd:%s", bindFlag, rootStatus, checkCode);
        String encodedData = new String(SignUtils.encodeBase64(ICData.getBytes()));
        param.addQueryParameter("ic", URLEncoder.encode("M" + encodedData));
    }

}
