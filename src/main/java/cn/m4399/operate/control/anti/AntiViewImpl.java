/*
 * Shows anti-module popups on the current activity: a dialog built from a DialogEntity with up to
 * two buttons and a detail link, and a banner bubble built from a BubbleEntity. Button clicks go
 * through handleButton, which logs out, opens name authentication, switches account or closes the
 * dialog. Links open through the router intent when an app handles it, and in a WapDialog
 * otherwise. At most one dialog and one bubble are tracked at a time, and showing a new one
 * dismisses the old one first.
 */
package cn.m4399.operate.control.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.auth.AuthFlow;
import cn.m4399.operate.model.auth.AuthInfo;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.control.anti.entity.BubbleEntity;
import cn.m4399.operate.control.anti.entity.ButtonEntity;
import cn.m4399.operate.control.anti.entity.DialogEntity;
import cn.m4399.operate.control.anti.entity.LinkEntity;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.widget.BannerWindow;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;
import cn.m4399.operate.ui.widget.WapDialog;
import cn.m4399.operate.ui.widget.ball.AssistBallController;
import cn.m4399.operate.ui.widget.ball.AssistPosition;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

class AntiViewImpl implements AntiView {

    /**
     * Receives destroy() when a button action ends the session, and resetHeartbeat() whenever the
     * dialog is dismissed.
     */
    private final AntiListener listener;
    /**
     * The dialog most recently created by showDialog. The click handlers read this field, so they
     * act on whichever dialog is current when clicked.
     */
    private PreventAddictionDialog dialog;

    /**
     * Stays 0 until the first showDialog call, which sets it to 100dp in pixels. touchListener
     * sizes its hit box around the floating ball from it.
     */
    private int bubbleSize;
    private BannerWindow bubbleWindow;
    /**
     * Kept so that a second name-auth request cannot stack a new dialog over one that is still
     * showing.
     */
    private NameAuthenticationDialog nameAuthDialog;

    AntiViewImpl(AntiListener listener) {
        this.listener = listener;
    }

    private void handleButton(final ButtonEntity entity, final PreventAddictionDialog dialog) {
        PopupAction action = entity.getAction();
        switch (action) {
            // Logs out and stops the control through the listener. dismiss() then fires the
            // dismiss listener, which resets the heartbeat.
            case EXIT_GAME:
                OperateCenter.getInstance().logout();
                listener.destroy();
                dialog.dismiss();
                break;
            case IMPROVE_INFO:
                // The anti dialog is left open underneath the name-auth dialog.
                showNameAuth();
                break;
            // The dialog stays open here. switchAccount only dismisses it after a successful
            // login.
            case SWITCH_ACCOUNT:
                switchAccount(dialog);
                // The control is destroyed at once, before the login result comes back. It is
                // started again only in switchAccount's success callback.
                listener.destroy();
                break;
            case CLOSE_POPUP:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Needs a live activity. Auth info is fetched first, and the dialog is built in the callback
     * with that result.
     */
    private void showNameAuth() {
        Activity activity;
        if ((activity = DeviceManager.getInstance().getActivity()) == null
                || activity.isFinishing()) return;

        AuthFlow.fetch(null, new AuthFlow.Callback() {
            @Override
            public void onResult(AuthInfo authInfo) {
                if (nameAuthDialog == null || !nameAuthDialog.isShowing()) {
                    nameAuthDialog = new NameAuthenticationDialog(
                            activity,
                            false,
                            new OperateCenter.NameAuthSuccessListener() {

                                @Override
                                public void onAuthSuccess(int status) {
                                    // A successful verification restarts the anti-indulge control
                                    // so that its limits are fetched again, and then shows a
                                    // confirmation toast.
                                    DeviceManager.getInstance().getAntiIndulgeControl().restart();
                                    ToastUtils.show(DeviceManager.getInstance().getContext(),
                                            ResourceHelper
                                                    .getString("m4399_ope_bind_id_success"));
                                }

                                @Override
                                public void onCancel() {
                                }
                            },
                            authInfo);
                    nameAuthDialog.show();
                }
            }
        });
    }

    private void switchAccount(final PreventAddictionDialog dialog) {
        OperateCenter.getInstance().switchAccount(
                DeviceManager.getInstance().getActivity(),
                new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean result, int loginFrom, User user) {
                        // A failed or cancelled login does nothing, so the anti dialog stays up.
                        if (result) {
                            dialog.dismiss();
                            OperateCenter.OnInitGloabListener globalListener;
                            globalListener = OperateCenter.getInstance().getOnInitGloabListener();
                            // The control is started before the game's global listener hears about
                            // the switch. false is passed as the first argument.
                            DeviceManager.getInstance().getAntiIndulgeControl().start();
                            if (globalListener != null) {
                                globalListener.onSwitchUserAccountFinished(false, user);
                            }
                        }
                    }
                });
    }

    /**
     * Returns after logging if the activity is gone or there is no link, so callers may pass
     * entity.getLink() without checking it.
     */
    private void openLink(Activity activity, LinkEntity entity) {
        if (activity == null || activity.isFinishing()) {
            Logger.logError("WARNING:  error for activity is null");
            return;
        }
        if (entity == null) {
            Logger.logError("WARNING:  error for entity is null");
            return;
        }

        // The router intent is sent only when some app on the device handles it. Otherwise the
        // link's url opens in an in-app WapDialog.
        if (WebPageHelper.canHandleAction("com.m4399.gamecenter.action.ROUTER")) {
            Intent intent = buildLinkIntent(entity);
            // NEW_TASK lets the activity start in another task, and CLEAR_TOP brings an existing
            // instance to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            WapDialog wap = new WapDialog(activity, entity.getUrl());
            wap.show();
        }
    }

    /**
     * Builds the router intent for a post-detail page from the link's tid and forums id. The extra
     * keys must match what the receiving app reads, so they cannot be renamed.
     */
    private Intent buildLinkIntent(LinkEntity entity) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", entity.getTid());
        intent.putExtra("intent.extra.gamehub.forums.id", entity.getForumsId());
        intent.putExtra("intent.exta.gamehub.publish", "extra_channel");
        return intent;
    }

    /**
     * Replaces any showing dialog with a new one built from the entity. The first button becomes
     * the negative one and the second the positive one. A missing button or link leaves its text
     * empty, so an entity with one button has an empty positive text.
     */
    @Override
    public void showDialog(final DialogEntity entity) {
        final Activity activity = DeviceManager.getInstance().getActivity();
        AntiLogger.log("showDialogInUI->%s", entity);
        if (activity == null || activity.isFinishing()) {
            AntiLogger.log("activity is null or isFinishing");
            return;
        }

        // applyDimension multiplies by the display density, so at density 2.0 this gives 200
        // pixels.
        if (bubbleSize <= 0) {
            bubbleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f,
                    activity.getResources().getDisplayMetrics());
        }

        // Dismissing the old dialog fires its dismiss listener before the new dialog is created.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new PreventAddictionDialog(activity, new PreventAddictionDialog
                .PreventAddictionBuilder()
                .setTitle(entity.getContent())
                .setSubContent(entity.getTips())
                .setDetail(entity.getLink() == null ? "" : entity.getLink().getName())
                .setNegativeText(entity.getButtons() == null || entity.getButtons().length < 1
                        ? "" : entity.getButtons()[0].getName())
                .setPositiveText(entity.getButtons() == null || entity.getButtons().length < 2
                        ? "" : entity.getButtons()[1].getName())
                .setTouchListener(touchListener)
                .setDetailClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(activity, entity.getLink());
                    }
                })
                .setNegativeClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button array is checked again at click time because a label can be
                        // empty when the button itself is missing.
                        if (entity.getButtons() == null || entity.getButtons().length < 1) {
                            return;
                        }

                        ButtonEntity button = entity.getButtons()[0];
                        handleButton(button, dialog);
                    }
                })
                .setPositiveClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (entity.getButtons() == null || entity.getButtons().length < 2) {
                            return;
                        }

                        ButtonEntity button = entity.getButtons()[1];
                        handleButton(button, dialog);
                    }
                }));

        // Every way of closing the dialog resets the heartbeat, including dismissAll and a
        // replacement dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.logError("setOnDismissListener,onDismiss");
                listener.resetHeartbeat();
            }
        });
        dialog.show();
    }

    // Passes touches that land near the floating ball on to the ball.
    private PreventAddictionDialog.TouchListener touchListener = new PreventAddictionDialog.TouchListener() {
        // The hit box spans from a third of bubbleSize left of and above the ball's position to a
        // full bubbleSize right of and below it. With bubbleSize 300 and px 50, x must lie
        // strictly between -50 and 350.
        @Override
        public void onTouch(MotionEvent ev) {
            AssistBallController ball = DeviceManager.getInstance().getFloatBall();
            // Touches are ignored when there is no floating ball or it has no position.
            if (ball == null) return;
            AssistPosition position = ball.getPosition();
            if (position == null) return;

            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            int px = position.getPosX();
            int py = position.getPosY();

            if (x > px - bubbleSize / 3 && x < px + bubbleSize
                    && y > py - bubbleSize / 3 && y < py + bubbleSize) {
                ball.handleAssistClick();
            }
        }
    };

    /**
     * Dismisses the previous bubble, then inflates the banner layout and binds the content text
     * and link url into it, with empty strings for missing values. Tapping the banner opens the
     * link.
     */
    @Override
    public void showBubble(final BubbleEntity entity) {
        AntiLogger.log("showBubbleInUI->%s", entity);

        final Activity activity = DeviceManager.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            AntiLogger.log("activity is null or isFinishing");
            return;
        }

        if (bubbleWindow != null) {
            bubbleWindow.dismiss();
        }
        BannerWindow window = new BannerWindow();
        View contentView = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_ope_banner_remain_time"),
                null);

        // Keeps what show() returns so that the next showBubble or dismissAll can dismiss it.
        bubbleWindow = window.bindContent(
                contentView,
                entity.getContent() == null ? "" : entity.getContent(),
                entity.getLink() == null ? "" : entity.getLink().getUrl(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(activity, entity.getLink());
                    }
                }
        ).show();
    }

    @Override
    public void dismissAll() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (bubbleWindow != null) {
            bubbleWindow.dismiss();
        }
    }
}
