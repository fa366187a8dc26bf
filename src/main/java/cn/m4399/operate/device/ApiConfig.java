/*
 * Holds every server URL as a mutable static, each built from one base string plus a fixed path.
 * The static block fills them at class load with the product base, and DeviceManager.init calls
 * setEnvironment again with the stored choice. Code that copied a URL into its own field before
 * that call keeps the old host. Some endpoints have two fields with the same value, such as
 * OAUTH_OUT_URL and oauthOutUrl.
 */
package cn.m4399.operate.device;

/**
 * Every URL of the SDK's server, built from one base address per environment (product or test,
 * chosen by debugEnabled). The system property "m4399.operate.server", when set, replaces the base
 * address, so that runs and tests reach another server.
 */
public class ApiConfig {
    public static final String SERVER_PROPERTY = "m4399.operate.server";
    private static final String PRODUCT_BASE = "https://sdk.operate.example";
    private static final String TEST_BASE = "https://sdk-test.operate.example";

    /**
     * Written by setEnvironment; when the system property is set, it no longer tells which host
     * the URLs use.
     */
    public static boolean debugEnabled;

    // Kinds of web page asked for through WebPageHelper
    public static final String complaintAddKey = "complaint_add";
    public static final String complaintListKey = "complaint_list";
    public static final String bindPhoneAction = "bind_phone";
    public static final String changePasswordAction = "change_password";

    /**
     * Not final, so a later setEnvironment can rebuild them all.
     */
    public static String oauthUrl;
    public static String oauthOutUrl;
    public static String OAUTH_OUT_URL;
    public static String oauthMigrateUrl;
    public static String oauthGetUrl;
    public static String oauthCallbackUrl;
    public static String oauthRefreshUrl;
    public static String REFRESH_TOKEN_URL;
    public static String ACTIVATION_USE_URL;
    public static String REALNAME_URL;
    public static String vipInfoUrl;
    public static String vipSetInfoUrl;
    public static String vipSetStopPopUrl;
    public static String checkUpgradeUrl;
    public static String collectUrl;
    public static String reportIndexUrl;
    public static String analyticsUrl;
    public static String couponGetUrl;
    public static String couponDelayedUrl;
    public static String COUPON_LOCK_URL;
    public static String COUPON_QUERY_URL;
    public static String COUPON_UNLOCK_URL;
    public static String CAPTCHA_URL;
    public static String SM_PHONE_SMS_URL;
    public static String SM_PHONE_VALIDATE_URL;
    public static String JIGSAW_CHECK_URL;
    public static String CLICK_CHECK_URL;
    public static String VALIDATE_TOKEN_URL;
    public static String gameGetUrl;
    public static String gameConfUrl;
    public static String forumsUrl;
    public static String recommendIndexUrl;
    public static String visitHistoryUrl;
    public static String activationCodeUrl;
    public static String messageStatusUrl;
    public static String gameBoxDownloadUrl;
    public static String authInfoUrl;
    public static String authStatsUrl;
    public static String PAY_NOTIFY_URL;
    public static String HEARTBEAT_URL;

    static {
        // Fills every URL with the product base at class load, so none is null before init.
        setEnvironment(false);
    }

    /**
     * Builds every URL for the given environment; the system property SERVER_PROPERTY, when set,
     * takes the place of the environment's base address.
     */
    public static void setEnvironment(boolean debug) {
        debugEnabled = debug;
        String base = System.getProperty(SERVER_PROPERTY, debug ? TEST_BASE : PRODUCT_BASE);
        oauthUrl = base + "/oauth/check";
        oauthOutUrl = base + "/oauth/logout";
        // Copied from oauthOutUrl, so it must come after that line.
        OAUTH_OUT_URL = oauthOutUrl;
        oauthMigrateUrl = base + "/oauth/migrate";
        oauthGetUrl = base + "/oauth/page";
        oauthCallbackUrl = base + "/oauth/callback";
        oauthRefreshUrl = base + "/oauth/refresh";
        REFRESH_TOKEN_URL = base + "/oauth/token/refresh";
        ACTIVATION_USE_URL = base + "/game/activation/use";
        REALNAME_URL = base + "/user/realname";
        vipInfoUrl = base + "/vip/info";
        vipSetInfoUrl = base + "/vip/info/set";
        vipSetStopPopUrl = base + "/vip/stop_pop";
        checkUpgradeUrl = base + "/game/upgrade";
        collectUrl = base + "/collect";
        reportIndexUrl = base + "/report/crash";
        analyticsUrl = base + "/stats/event";
        couponGetUrl = base + "/coupon/get";
        couponDelayedUrl = base + "/coupon/delayed";
        COUPON_LOCK_URL = base + "/coupon/lock";
        COUPON_QUERY_URL = base + "/coupon/query";
        COUPON_UNLOCK_URL = base + "/coupon/unlock";
        CAPTCHA_URL = base + "/captcha";
        SM_PHONE_SMS_URL = base + "/phone/sms";
        SM_PHONE_VALIDATE_URL = base + "/phone/validate";
        JIGSAW_CHECK_URL = base + "/captcha/jigsaw/check";
        CLICK_CHECK_URL = base + "/captcha/click/check";
        VALIDATE_TOKEN_URL = base + "/captcha/token/validate";
        gameGetUrl = base + "/game/page";
        gameConfUrl = base + "/game/config";
        forumsUrl = base + "/forums";
        recommendIndexUrl = base + "/recommend/index";
        visitHistoryUrl = base + "/visit/history";
        messageStatusUrl = base + "/message/status";
        activationCodeUrl = base + "/game/activation/code";
        gameBoxDownloadUrl = base + "/gamebox/download";
        authInfoUrl = base + "/realname/texts";
        authStatsUrl = base + "/realname/stats";
        PAY_NOTIFY_URL = base + "/sdk_pay_notify.php";
        HEARTBEAT_URL = base + "/online/heartbeat";
    }
}
