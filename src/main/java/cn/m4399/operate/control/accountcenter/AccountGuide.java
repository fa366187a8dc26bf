/*
 * Launches follow-up account pages by building an Intent for the target activity and starting it
 * through one helper that adds the flag needed when the context is not an activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.ActivationFragment;

/**
 * Pages shown after a login: the activation page for a game account not yet activated, and the
 * user centre for a VIP user (vip_state 2).
 */
public class AccountGuide {

    public static void showActivation(Context context) {
        // A null context, as when there is no current host activity, skips the page without error.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CommonActivity.class);
        // CommonActivity reads fragment_class to decide which fragment to show.
        intent.putExtra("fragment_class", ActivationFragment.class.getName());
        start(context, intent);
    }

    public static void showVipPage(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, UserCenterActivity.class);
        // FRG_TYPE is 0 for this entry; UserCenterActivity reads it.
        intent.putExtra("FRG_TYPE", 0);
        start(context, intent);
    }

    /**
     * Package-private so AccountController can reuse it for the bind page.
     */
    static void start(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
        // context; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
