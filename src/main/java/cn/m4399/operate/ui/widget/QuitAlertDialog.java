/*
 * Quit-confirmation dialog built on CommonAlertDialog that adds three entry views: circle, gift
 * and strategy. After the base onCreate, each entry is hidden when both its action and URL from
 * the game info are empty, and all three use this dialog as their click handler. A click reports
 * an event number and then opens the entry. It opens as a fragment dialog when WebPageHelper can
 * handle the action, or otherwise as a CustomWebActivity page for the URL. QuitAlertBuilder
 * supplies the layout id and builds this class.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.fragment.FragmentBuilders;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class QuitAlertDialog extends CommonAlertDialog implements View.OnClickListener {

    private View circleView;
    private View giftView;
    private View strategyView;

    public QuitAlertDialog(Context context, CommonAlertDialog.AlertParams params) {
        super(context, params);
    }

    /**
     * Hides the entry only when both values are empty; one non-empty value keeps it visible, and
     * openEntry later decides which of the two is used.
     */
    private void hideIfEmpty(View button, String action, String data) {
        if (TextUtils.isEmpty(action) && TextUtils.isEmpty(data)) {
            button.setVisibility(View.GONE);
        }
    }

    private void warnNoGift(String action) {
        // The toast appears only for a handled action that contains GAME_DETAILS; onClick still
        // calls openEntry right after it.
        if (WebPageHelper.canHandleAction(action) && action.contains("GAME_DETAILS")) {
            ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_no_gift"));
        }
    }

    private void openEntry(String action, String data, String title) {
        // A handled action wins even if a URL is also set; the URL is used only when the action is
        // not handled.
        if (WebPageHelper.canHandleAction(action)) {
            new FragmentBuilders.DialogBuilder(this.params.context).setAction(action).show();
        } else {
            openWebPage(data, title);
        }
    }

    private void openWebPage(String url, String title) {
        // With no URL, only a toast is shown and no page opens.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show(this.params.context, ResourceHelper.getString("m4399_ope_null_url"));
            return;
        }
        // Starting an activity from the application context rather than an activity needs the
        // FLAG_ACTIVITY_NEW_TASK flag set below.
        final Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(ctx, CustomWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("custom.web.url", url);
        intent.putExtra("custom.web.title", title);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        circleView = findViewById(ResourceHelper.getIdId("circle_view"));
        giftView = findViewById(ResourceHelper.getIdId("gift_view"));
        strategyView = findViewById(ResourceHelper.getIdId("strategy_view"));

        hideIfEmpty(circleView, DeviceManager.getInstance().getGameInfo().getCircleAction(),
                DeviceManager.getInstance().getGameInfo().getCircleUrl());
        hideIfEmpty(giftView, DeviceManager.getInstance().getGameInfo().getGiftAction(),
                DeviceManager.getInstance().getGameInfo().getGiftUrl());
        hideIfEmpty(strategyView, DeviceManager.getInstance().getGameInfo().getStrategyAction(),
                DeviceManager.getInstance().getGameInfo().getStrategyUrl());

        circleView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        strategyView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each id is compared against a value resolved by name at click time, because resource ids
        // here are looked up by string rather than read from constants.
        if (view.getId() == ResourceHelper.getIdId("circle_view")) {
            EventStatistics.reportEvent(30);
            openEntry(DeviceManager.getInstance().getGameInfo().getCircleAction(),
                    DeviceManager.getInstance().getGameInfo().getCircleUrl(),
                    ResourceHelper.getString("m4399_ope_index_game_circle"));
        } else if (view.getId() == ResourceHelper.getIdId("gift_view")) {
            EventStatistics.reportEvent(32);
            warnNoGift(DeviceManager.getInstance().getGameInfo().getGiftAction());
            openEntry(DeviceManager.getInstance().getGameInfo().getGiftAction(),
                    DeviceManager.getInstance().getGameInfo().getGiftUrl(), ResourceHelper.getString("m4399_ope_index_gift"));
        } else if (view.getId() == ResourceHelper.getIdId("strategy_view")) {
            EventStatistics.reportEvent(31);
            openEntry(DeviceManager.getInstance().getGameInfo().getStrategyAction(),
                    DeviceManager.getInstance().getGameInfo().getStrategyUrl(), ResourceHelper.getString("m4399_ope_index_strategy"));
        }
    }

    public static class QuitAlertBuilder extends CommonAlertDialog.AlertBuilder {

        public QuitAlertBuilder(Context context) {
            super(context);
            // Only the layout differs from the base builder, and it must contain circle_view,
            // gift_view and strategy_view, because onCreate calls methods on all three.
            this.params.layout = ResourceHelper.getLayoutId("m4399_ope_quit_alert_dialog");
        }

        @Override
        protected QuitAlertDialog build() {
            return new QuitAlertDialog(this.params.context, this.params);
        }

    }
}
