/*
 * JavaScript bridge for a login page that checks which apps are installed and starts external
 * login or download screens. Both install checks ask the package manager for one fixed package and
 * turn a missing package into false. doOauthLogin sends the game's ids to the game box's OAuth
 * action through the held activity, so the result comes back to that activity's onActivityResult
 * with request code 0.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.recharge.utils.common.StringUtils;

public class WechatLoginHandler {
    /**
     * Kept only to start the OAuth screen for a result; the other methods use the session's
     * context instead.
     */
    private final Activity activity;

    public WechatLoginHandler(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isWechatInstalled() {
        PackageManager manager = DeviceManager.getInstance().getContext().getPackageManager();
        boolean installed = false;
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages whose data remains after uninstall, so
            // such a package still counts as installed here.
            android.content.pm.ApplicationInfo info = manager.getApplicationInfo("com.tencent.mm",
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null) {
                installed = true;
            }

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            installed = false;
        }
        return installed;
    }

    /**
     * 盒子助手是否安装
     */
    @JavascriptInterface
    public boolean isGameBoxInstalled() {
        final Context context = DeviceManager.getInstance().getContext();
        try {
            PackageManager manager = context.getPackageManager();
            return manager.getApplicationInfo("com.m4399.gamecenter",
                    PackageManager.GET_UNINSTALLED_PACKAGES) != null;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @JavascriptInterface
    public void startDownloadGameBox() {
        Context context = DeviceManager.getInstance().getContext();
        Intent intent = new Intent(context, CustomWebActivity.class);
        // The session context may not be an activity, so the new-task flag is required to start
        // the page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("custom.web.url", ApiConfig.gameBoxDownloadUrl);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void doOauthLogin() {

        GameInfo game = DeviceManager.getInstance().getGameInfo();
        String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        String channel = DeviceManager.getInstance().getGameInfo().getChannel();

        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        // The package is pinned, so only that app can take the request, even if others declare the
        // same action.
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", game.getClientId());
        // An unparsable box id is sent as 0.
        intent.putExtra("game_id", StringUtils.parseInt(game.getGameBoxId(), 0));
        intent.putExtra("device_id", DeviceManager.getInstance().getDeviceInfo().getDeviceId());
        intent.putExtra("game_key", gameKey);
        intent.putExtra("channel", channel);

        activity.startActivityForResult(intent, 0);
    }
}
