/*
 * Connects the game-facing account calls (login, phone binding, quit and real-name dialogs, forum,
 * post and game pages) to the session kept by DeviceManager and to helper controllers built once
 * in the constructor. A static flag together with a main-looper handler decides when the float
 * ball is shown or destroyed. The float ball is shown every time the flag is set and destroyed
 * only when the flag goes from true to false. The forum, post and game methods read ids from the
 * session's game info and start game box activities by intent action. When no activity answers the
 * action, they fall back to a dialog that offers to download the game box.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.auth.AuthFlow;
import cn.m4399.operate.model.auth.AuthInfo;
import cn.m4399.operate.device.AccountStore;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PopupDialogs;
import cn.m4399.operate.ui.widget.QuitAlertDialog;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 管理多个管理中心入口参数
 */
public class AccountCenterManager {

    /**
     * Session singleton captured at construction; updateUserName and getUserCopy read the user
     * through it, while other methods call DeviceManager.getInstance() directly.
     */
    private DeviceManager session;
    /**
     * Static, so every instance shares one flag; setShowing compares against it to send the
     * destroy message only on a true-to-false change.
     */
    private static boolean sShowing = false;
    private LoginDispatcher loginHandler;
    private AccountController phoneBinder;
    /**
     * Bound to the main looper, so the float ball is shown (what 0) or destroyed (what 1) on the
     * UI thread whichever thread calls setShowing; returning false lets Handler's own
     * handleMessage run as well.
     */
    private final static Handler dialogHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DeviceManager.getInstance().getFloatBall().show();
                    break;
                case 1:
                    DeviceManager.getInstance().getFloatBall().destroy();
                    break;
            }

            return false;
        }
    });
    private AccountStore accountStore;
    /**
     * Replaced on every showQuitDialog call, and both button handlers read this field when
     * clicked, so they notify whichever listener was stored last.
     */
    private OperateCenter.OnQuitGameListener quitListener = null;
    private NameAuthenticationDialog nameAuthDialog;

    public AccountCenterManager(Context context) {
        session = DeviceManager.getInstance();
        phoneBinder = new AccountController();
        // The store is initialised here with the caller's context before isCodeValid or
        // getAccountNames can use it.
        accountStore = AccountStore.getInstance().init(context);
        loginHandler = new LoginDispatcher(context);
    }

    // Whether a dialog is currently marked as showing
    public static boolean isShowing() {
        return sShowing;
    }

    public static void setShowing(boolean show) {
        // Showing always posts the show message, even if the flag was already true.
        if (show) {
            sShowing = true;
            dialogHandler.sendEmptyMessage(0);
        } else {
            // Sends destroy only when the flag was true, so clearing an already-cleared flag posts
            // nothing.
            if (show != sShowing) {
                dialogHandler.sendEmptyMessage(1);
            }
            sShowing = false;
        }
    }

    public static void resetState() {
        // User info is cleared first, then the flag is dropped; the float ball is destroyed only
        // if it was marked as showing.
        DeviceManager.getInstance().clearUserInfo();
        setShowing(false);
    }

    private void showDownloadGameBoxDialog(final Activity activity) {
        PopupDialogs.showPictureDialog(
                activity,
                ResourceHelper.getString("m4399_ope_pop_title_download_gbox"),
                true,
                ResourceHelper.getDrawableId("m4399_ope_dialog_without_gamebox"),
                ResourceHelper.getString("m4399_ope_pop_quit_without_gamebox_msg"),
                ResourceHelper.getString("m4399_ope_to_download"),
                ResourceHelper.getString("m4399_ope_cancel"),
                new PopupDialogs.ConfirmCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            // Uses the application context, not the activity, so the page opens
                            // even if the activity is gone; this needs FLAG_ACTIVITY_NEW_TASK.
                            final Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
                            Intent intent = new Intent(ctx, CustomWebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("custom.web.url", ApiConfig.gameBoxDownloadUrl);
                            ctx.startActivity(intent);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }
        );
    }

    /**************************** 以下是处理App调用和返回 **********************************/

    /**
     * To login.
     */
    public void login(Context context, OperateCenter.OnLoginFinishedListener listener) {
        loginHandler.login(context, listener);
    }

    /**
     * Set auto login.
     */
    public void setAutoLogin(boolean toautoLogin) {
        // Routes through the logout helper with the first argument fixed to false and the caller's
        // flag as the second.
        LogoutHelper.logout(false, toautoLogin);
    }

    /**
     * To bind a phone with a number.
     */
    public void bindPhone(Context context, OperateCenter.OnPhoneBindResultListener listener) {
        phoneBinder.bindPhone(context, listener);
    }

    /**
     * To check if the account is bound with a phone or not.
     */
    public void checkPhoneBind(OperateCenter.OnCheckPhoneBindStateListener listener) {
        phoneBinder.checkPhoneBind(listener);
    }

    /**
     * To show quit dialog.
     */
    public void showQuitDialog(Activity activity, OperateCenter.OnQuitGameListener listener) {
        // The listener is stored before the null check, so a call with a null activity still
        // replaces the previous listener but shows nothing and fires no callback.
        quitListener = listener;

        if (quitListener == null || activity == null) {
            return;
        }
        CommonAlertDialog.AlertBuilder builder = new QuitAlertDialog.QuitAlertBuilder(activity);
        builder.setPositiveButton(
                ResourceHelper.getString("m4399_ope_update_quit_game"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The anti-indulge control is destroyed before the game is told it may
                        // quit, so it is already gone when onQuitGame(true) runs.
                        DeviceManager.getInstance().getAntiIndulgeControl().destroy();
                        quitListener.onQuitGame(true);
                    }
                }).setNegativeButton(ResourceHelper.getString("m4399_ope_stay_at_game"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        quitListener.onQuitGame(false);
                    }
                });

        final AlertDialog alertDialog = builder.create();
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * To show dialog of name auth.
     */
    public void showNameAuth(final Activity activity, final OperateCenter.NameAuthSuccessListener listener) {
        // Auth info is loaded first and the dialog is built only in the callback, so the dialog
        // always gets the fetched AuthInfo; the same listener goes to both the fetch and the
        // dialog.
        AuthFlow.fetchAuthInfo(listener, new AuthFlow.AuthInfoCallback() {
            @Override
            public void onAuthInfoLoaded(AuthInfo authInfo) {
                // A new dialog is created only if none exists or the last one is no longer
                // showing, so repeated calls while one is open do not stack dialogs.
                if (nameAuthDialog == null
                        || !nameAuthDialog.isShowing()) {
                    nameAuthDialog = new NameAuthenticationDialog(activity, true, listener, authInfo);
                    nameAuthDialog.show();
                }
            }
        });
    }

    public void openForum(final Activity activity) {
        GameInfo game = DeviceManager.getInstance().getGameInfo();
        // Games without forums stop here with a toast, before any intent is resolved.
        if (!game.hasForums()) {
            Toast.makeText(activity,
                    ResourceHelper.getString("m4399_ope_gmae_have_no_forumn"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        // Asks the package manager whether any activity declares this action; an empty list means
        // the game box cannot take it, so the download dialog is offered instead.
        boolean canHandle = (activity.getPackageManager().queryIntentActivities(
                intent, PackageManager.GET_INTENT_FILTERS).size() != 0);

        if (!canHandle) {
            showDownloadGameBoxDialog(activity);
            return;
        }
        DeviceManager session = DeviceManager.getInstance();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Ids are stored as strings in game info and parsed with 0 as the fallback, so for example
        // "123" is sent as 123 and an unparsable id is sent as 0.
        intent.putExtra("forums_id", StringUtils.parseInt(session.getGameInfo()
                .getForumsId(), 0));
        intent.putExtra("game_id", StringUtils.parseInt(session.getGameInfo()
                .getGameBoxId(), 0));
        intent.putExtra("client_id", session.getGameInfo().getClientId());
        intent.putExtra("circle_id", session.getGameInfo().getGameCircleId());
        intent.putExtra("uid", session.getUserInfo().getUid());
        intent.putExtra("access_token", session.getUserInfo().getAccessToken());
        intent.putExtra("device_id", DeviceManager.getInstance().getDeviceInfo().getDeviceId());

        activity.startActivity(intent);
    }


    /**
     * 打开帖子详情
     *
     * @param postId 相应的帖子id
     */
    public void openPostDetail(final Activity activity, int postId) {
        GameInfo game = DeviceManager.getInstance().getGameInfo();
        if (!game.hasForums()) {
            Toast.makeText(activity,
                    ResourceHelper.getString("m4399_ope_gmae_have_no_forumn"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        DeviceManager session;
        // The router action is tried first because only it carries the post id; the forums-details
        // branch opens the forum with the same extras as openForum and drops postId.
        if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.ROUTER")) {
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("routerUrl", "gamehub/post_detail");
            intent.putExtra("intent.extra.gamehub.post.id", postId);
            intent.putExtra("intent.extra.gamehub.forums.id",
                    StringUtils.parseInt(DeviceManager.getInstance().getGameInfo()
                            .getForumsId(), 0));
            activity.startActivity(intent);
        } else if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.FORUMS_DETAILS")) {
            Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
            session = DeviceManager.getInstance();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("forums_id",
                    StringUtils.parseInt(session.getGameInfo().getForumsId(), 0));
            intent.putExtra("game_id",
                    StringUtils.parseInt(session.getGameInfo().getGameBoxId(), 0));
            intent.putExtra("client_id", session.getGameInfo().getClientId());
            intent.putExtra("circle_id", session.getGameInfo().getGameCircleId());
            intent.putExtra("uid", session.getUserInfo().getUid());
            intent.putExtra("access_token", session.getUserInfo().getAccessToken());
            intent.putExtra("device_id", DeviceManager.getInstance().getDeviceInfo().getDeviceId());

            activity.startActivity(intent);
        } else {
            showDownloadGameBoxDialog(activity);
        }

    }

    /**
     * 打开游戏详情
     */
    public void openGameDetail(Activity activity) {
        GameInfo gameInfo = DeviceManager.getInstance().getGameInfo();
        String boxId = gameInfo.getGameBoxId();
        int intboxId = StringUtils.parseInt(boxId, 0);
        // Box ids that are missing, unparsable or not positive parse to 0 or less, so a box id of
        // "0" or "" shows the not-initialised toast instead of opening a page.
        if (intboxId <= 0) {
            Toast.makeText(activity, ResourceHelper.getString("m4399_ope_empty_no_inited"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.ROUTER")) {
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.putExtra("routerUrl", "gamedetail/activity");
            intent.putExtra("intent.extra.game.name", DeviceManager.getInstance().getGameInfo().getGameName());
            intent.putExtra("intent.extra.game.id", intboxId);
            // Selects tab item 3 of the game detail page in the router request.
            intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            showDownloadGameBoxDialog(activity);
        }
    }

    public void updateUserName(String name) {
        // The given name is written through setServerSerial on the session user; no other user
        // field changes.
        session.getUserInfo().setServerSerial(name);
    }

    public boolean isCodeValid(String code) {
        return accountStore.isCodeValid(code);
    }

    public String[] getAccountNames() {
        return AccountStore.getInstance().getAccountNames();
    }

    public User getUserCopy() {
        // Hands out the result of clone() on the session user rather than the session's own
        // reference.
        return session.getUserInfo().clone();
    }
}
