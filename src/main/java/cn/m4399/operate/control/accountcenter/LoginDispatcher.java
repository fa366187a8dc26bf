/*
 * Holds the pending host listener in a static field, so one login is tracked at a time across the
 * instance method login and the static dispatch. login first asks LoginValidator to check the
 * stored session: a valid one reports at once, and an invalid one either fails when there is no
 * login URL or opens LoginActivity with the URLs. The activity's outcome comes back through
 * dispatch, which saves the user, marks the centre shown, starts anti-indulgence control,
 * notifies, greets and may then show the activation or VIP page. Every path notifies through
 * notifyListener, which clears the listener so each login is answered once.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.device.AccountStore;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.DialogGreeting;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Runs a login for the host: a stored session that checks out finishes it at once; otherwise
 * LoginActivity opens (the game-center app's OAuth screen, or the server's login page) and its
 * result comes back through dispatch. Codes: 16 logged in, 17 failed, 18 cancelled.
 */
public class LoginDispatcher {
    /**
     * Bound to the main looper when the class loads, so dispatch can be called from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The listener of the login in progress; it hears one result
    private static OperateCenter.OnLoginFinishedListener loginListener;

    /**
     * The context is not kept; instances hold no state of their own.
     */
    public LoginDispatcher(Context context) {
    }

    public void login(final Context context, OperateCenter.OnLoginFinishedListener listener) {
        // Stored before validation starts; a new login replaces an unanswered one, which is then
        // never told.
        loginListener = listener;
        new LoginValidator().login(context, false, new LoginValidator.LoginCallback() {
            @Override
            public void onLoginSuccess(User user) {
                // Anti-indulgence control starts only once a session is accepted, both here and in
                // dispatch.
                DeviceManager.getInstance().getAntiIndulgeControl().start();
                notifyListener(true, 16, user);
            }

            @Override
            public void onLoginFailed(int responseCode, String directApi, String backupApi) {
                Logger.logVerbose("LoginDispatcher, session not valid: " + responseCode);
                // With no login URL there is nowhere to send the user, so the login ends with code
                // 17; for example a failed check that returns an empty directApi never opens a
                // page.
                if (StringUtils.isEmpty(directApi)) {
                    notifyListener(false, 17, null);
                } else {
                    openLoginPage(context, directApi, backupApi);
                }
            }
        });
    }

    private void openLoginPage(Context context, String loginUrl, String backupUrl) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("login_url", loginUrl);
        // An empty backup URL falls back to the main URL, which was checked non-empty, so
        // LoginActivity always gets two usable URLs.
        intent.putExtra("backup_url", StringUtils.isEmpty(backupUrl) ? loginUrl : backupUrl);
        context.startActivity(intent);
    }

    /**
     * The result of LoginActivity or of the login page's script (which calls in on its own
     * thread, hence the post to the main thread). On success the user info is already updated.
     */
    public static void dispatch(final boolean success, final int code, final UserInfo user, Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Success also needs a user; success with a null user is reported as a failure
                // under the same code.
                if (success && user != null) {
                    // Saved before notifying so the host's listener already finds the account
                    // stored.
                    AccountStore.getInstance().save(user);
                    AccountCenterManager.setShowing(true);
                    DeviceManager.getInstance().getAntiIndulgeControl().start();
                    // The host gets the public User view built from UserInfo.
                    notifyListener(true, code, user.toUser());
                    // The greeting runs after notifying and is skipped for empty text.
                    greet(user.getHello());
                    // Activation takes precedence: a user who is not activated sees only the
                    // activation page, even with vip state 2.
                    if (!user.isActivated()) {
                        AccountGuide.showActivation(DeviceManager.getInstance().getActivity());
                    } else if (user.getVipState() == 2) {
                        AccountGuide.showVipPage(DeviceManager.getInstance().getActivity());
                    }
                } else {
                    notifyListener(false, code, null);
                }
            }
        });
    }

    /**
     * Greets the signed-in user with the server's welcome text, over the host's activity.
     */
    public static void greet(String hello) {
        Activity activity = DeviceManager.getInstance().getActivity();
        // No dialog is shown for empty text, for a missing host activity, or for one already
        // finishing.
        if (StringUtils.isEmpty(hello) || activity == null || activity.isFinishing()) {
            return;
        }
        new DialogGreeting(activity).showGreeting(hello);
    }

    private static void notifyListener(boolean success, int code, User user) {
        // The field is read and cleared before the call, so a listener that starts a new login
        // keeps that new listener.
        OperateCenter.OnLoginFinishedListener listener = loginListener;
        loginListener = null;
        if (listener != null) {
            listener.onLoginFinished(success, code, user);
        }
    }
}
