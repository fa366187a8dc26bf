/*
 * Drives a floating assist ball over an activity: show() either re-shows an existing ball or, once
 * the game-level and user-level checks pass, builds the ball view, a close-area view and three
 * bubbles (prompt, message, reward). Touch input arrives through onTouchAction from a
 * TouchBallHandler, advances an AssistState machine, and becomes clicks that open the user centre
 * or drags that move the ball or, when dropped inside the position's ball rect, destroy
 * everything. A bubble is shown only while the other bubbles allow it, each hides itself 5000 ms
 * later via popHandler, and dismissing one chains to the next: prompt, then reward, then message.
 * Coupon and message queries, started once the ball has a size, feed the reward bubble and the
 * dot.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.Analytics;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.device.MessageStatus;
import cn.m4399.operate.model.NewsItem;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.ball.state.ActiveState;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.operate.util.ToastUtils;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TouchListener so TouchBallHandler can drive it, and PendingMessageListener so
 * MessageStatus can push news items into the message bubble.
 */
public class AssistBallController
        implements TouchBallHandler.TouchListener, MessageStatus.PendingMessageListener {

    private Activity activity;

    private AssistView assistView;
    private CloseAreaView closeAreaView;
    private AssistPopView promptPopView;
    private AssistPopView messagePopView;
    private AssistPopView rewardPopView;

    /**
     * Both run on the main looper. mainHandler goes to the state machine and the touch handler and
     * is cleared on every touch action, so keeping the bubble hide timers on popHandler means
     * those clears do not cancel them.
     */
    private Handler mainHandler, popHandler;

    /**
     * Holds the first-start, clicked and dragged flags that choose which prompt bubble appears; a
     * new one is built by each createAssistWindows from the current uid.
     */
    private BallStateStore ballClock;
    /**
     * Set when the ball is dropped to close; from then on onTouchAction skips the transition
     * animation but still adopts the new state.
     */
    private boolean closeWarned = false;

    private MessageStatus messageStatus;

    /**
     * True while a message reported through setPendingMessage has not yet been shown in the
     * generic message bubble; showMessagePop clears it on display.
     */
    private boolean hasMessage;
    /**
     * Pushed news item offered in the message bubble; cleared when the user deletes, opens or
     * dismisses it, and by releasePops.
     */
    private NewsItem pendingMessage;
    /**
     * Keeps the reward bubble to one showing; set back to false each time a coupon fetch succeeds.
     */
    private boolean rewardShown = false;

    private AssistState state;

    /**
     * While true, the next messagePopHider run leaves the bubble up and clears the flag, so the
     * timer posted by showPendingMessage does not hide it.
     */
    private boolean popShown;

    /**
     * Only captures the activity and the handlers; no views exist until show() passes its checks.
     */
    public AssistBallController(Activity activity) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.popHandler = new Handler(Looper.getMainLooper());
        this.activity = activity;
    }

    /**
     * Ready only when the ball is enabled for the user and the user is ready, unless the VIP state
     * is 2 and DeviceManager is not yet initialized.
     */
    private boolean isReadyToCreate() {
        boolean loginCanceled =
                DeviceManager.getInstance().getUserInfo().getVipState() == 2
                        && !DeviceManager.getInstance().isInitialized();
        boolean hasFafaAssist = DeviceManager.getInstance().getUserInfo().isBallEnabled();
        boolean userLogin = DeviceManager.getInstance().getUserInfo().isUserReady();
        return hasFafaAssist && userLogin && (!loginCanceled);
    }

    /**
     * Order matters: flags and store first, then views, the touch handler, the activity check, and
     * finally attachment and state setup inside one try. The close area is inflated only if none
     * exists, while the ball and all three bubbles are inflated anew on every call.
     */
    private void createAssistWindows() {
        hasMessage = false;
        closeWarned = false;
        popShown = false;
        // A new MessageStatus each creation; registerStateCallbacks adds this controller as its
        // listener only after the coupon fetch answers.
        messageStatus = new MessageStatus();

        String uid = DeviceManager.getInstance().getUserInfo().getUid();
        // updateUser later re-prefixes this store through updateClock.
        ballClock = new BallStateStore(uid);

        if (closeAreaView == null) {
            closeAreaView = (CloseAreaView) LayoutInflater.from(activity).inflate(
                    ResourceHelper.getLayoutId("m4399_ope_ball_close_area_view"), null);
        }

        assistView = (AssistView) LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_ope_ball_assist_view"), null);

        promptPopView = (AssistPopView) LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_ope_ball_pop_view"), null);
        messagePopView = (AssistPopView) LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_ope_ball_pop_view"), null);
        rewardPopView = (AssistPopView) LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_ope_ball_pop_view"), null);

        // The touch handler reports back to this controller; its attach keeps only the listener
        // and ignores the handler argument.
        TouchBallHandler handler = new TouchBallHandler();
        handler.attach(this, mainHandler);

        if (activity == null || activity.isFinishing()) {
            Logger.logError("activity is null or finished,can not create for activity invalid");
            return;
        }

        try {
            // The close area is reset first because the ball's attach takes the close area's
            // position.
            resetCloseArea();
            // Work that needs the ball's size (first-start prompt, coupon fetch, message query)
            // waits for onSizeReady.
            assistView.attach(activity, handler, closeAreaView.getPosition(),
                    new AssistView.SizeListener() {
                        @Override
                        public void onSizeReady() {
                            registerStateCallbacks();
                        }
                    });
            initStateMachine();
            updateAssistVisibility();
        } catch (Exception e) {
            JSONObject reportInfo = new JSONObject();
            try {
                reportInfo.put("params", activity.getClass().getSimpleName());
                RequestParams response = new RequestParams();
                response.put("stacktrack", e.toString());
                reportInfo.put("response", response.toString());
                Analytics.report("operate.popwindow.create", reportInfo);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Logger.logError("WARNING: create AssistFSM error for: %s", e.getMessage());
        }
    }

    /**
     * Always restarts from ActiveState: sets its icon, stops running animations, casts it to
     * TimeoutScheduler so it can schedule on mainHandler, and plays its fade. refreshState and
     * showPopsAfterResume call this to reset the ball's look.
     */
    private void initStateMachine() {
        state = new ActiveState();
        assistView.setIcon(state.getLogo());
        assistView.clearAnimations();
        ((TimeoutScheduler) state).attach(this, mainHandler);
        assistView.playAnimation(state.createFade());
    }

    /**
     * Runs once the ball has a size; the first-start prompt appears only while the store still
     * reports a first start, and clearing that flag first keeps it from showing again.
     */
    private void registerStateCallbacks() {
        if (ballClock.isFirstStart()) {
            ballClock.clearFirstStart();
            showPromptPop(ResourceHelper.getString("m4399_ope_pop_close_prompt"), ResourceHelper
                    .getString("m4399_ope_pop_close_prompt_content"));
        }
        DeviceManager.getInstance().getCouponManager().fetchCoupons(new AsyncCallback() {
            @Override
            public void onResult(AsyncResult result) {
                // The controller starts listening for pending messages only after the coupon fetch
                // answers, whether it succeeded or not.
                messageStatus.addListener(AssistBallController.this);
                if (result.isSuccess()) {
                    // rewardShown is cleared before showRewardPop so each successful fetch can
                    // offer the reward bubble again.
                    rewardShown = false;
                    showRewardPop();
                }
            }
        });

        messageStatus.queryStatus(new AsyncCallback() {
            @Override
            public void onResult(AsyncResult result) {
                // assistView is null here if destroy() ran before the reply arrived.
                if (!result.isSuccess() || assistView == null) {
                    return;
                }
                assistView.showDot();
            }
        });
    }

    private void updateMessagePopState() {
        messagePopView.updatePosition(state);
    }

    private void hideAllPops() {
        promptPopView.hide();
        messagePopView.hide();
        rewardPopView.hide();
    }

    /**
     * Only a GONE close area is switched on, so repeated Drag actions leave a visible one as it
     * is.
     */
    private void showCloseArea() {
        if (closeAreaView != null && closeAreaView.getVisibility() == View.GONE) {
            closeAreaView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the close area, its window manager and an unfinished activity all exist and
     * ActivityStateChecker accepts the activity, the current close area is kept and hidden.
     * Otherwise any old view is removed from its window manager (a failure is only printed), and a
     * new one is inflated, attached when an activity exists, and left GONE.
     */
    private void resetCloseArea() {
        WindowManager wm = closeAreaView.getWindowManager();
        if (closeAreaView != null && wm != null && activity != null && !activity.isFinishing()) {
            if (ActivityStateChecker.isValid(activity)) {
                // The kept area must still go back to GONE, or the one a drag made VISIBLE stays
                // on screen after the drop.
                closeAreaView.setVisibility(View.GONE);
                return;
            }
            try {
                wm.removeViewImmediate(closeAreaView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            closeAreaView = null;
        }
        closeAreaView = (CloseAreaView) LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId("m4399_ope_ball_close_area_view"), null);
        if (activity != null) {
            closeAreaView.attach(activity);
        }

        if (closeAreaView != null) {
            closeAreaView.setVisibility(View.GONE);
        }
    }

    /**
     * Game-level check, separate from the user-level isReadyToCreate: needs game info and config
     * to exist, the game's ball flag, an OperateCenter login and an unfinished activity. Missing
     * game info or config returns false before any flag is read.
     */
    private boolean checkContextAndConfig(Activity activity) {
        if (DeviceManager.getInstance().getGameInfo() == null
                || OperateCenter.getInstance().getConfig() == null) {
            return false;
        }

        boolean hasAssist = DeviceManager.getInstance().getGameInfo().isBallEnabled();
        boolean contextValid =
                (activity != null && activity instanceof Activity && !activity.isFinishing());

        return hasAssist && OperateCenter.getInstance().isLogin() && contextValid;
    }

    /**
     * Unlike the reward and message bubbles, this does not check whether another bubble is
     * showing; it posts its own hide after 5000 ms.
     */
    private void showPromptPop(String title, String content) {
        if (assistView == null) {
            return;
        }
        promptPopView.show(activity, assistView);
        promptPopView.setViewClickListener(promptPopListener);
        popHandler.postDelayed(promptPopHider, 5000);
        setPromptContent(title, content);
    }

    /**
     * Shown at most once per rewardShown reset, only while all three pops are hidden and the
     * coupon manager has delay enabled.
     */
    private void showRewardPop() {
        if (assistView == null || promptPopView == null || messagePopView
                == null || rewardPopView == null) {
            return;
        }

        if (!promptPopView.isHidden() || !messagePopView.isHidden()
                || !rewardPopView.isHidden()) {
            return;
        }
        if (!DeviceManager.getInstance().getCouponManager().hasCoupons() || rewardShown) {
            return;
        }
        rewardShown = true;
        rewardPopView.show(activity, assistView);
        rewardPopView.setViewClickListener(rewardPopListener);
        popHandler.postDelayed(rewardPopHider, 5000);

        // Zero or less picks the right-now text; any positive value is divided by 60 into the
        // template's number.
        int remainTime = getRemainingTime();
        String content, template;
        if (remainTime <= 0) {
            template = ResourceHelper.getString("m4399_ope_pop_delay_prompt_righnow")
                    + "<font color='#ff9515'>"
                    + ResourceHelper.getString("m4399_ope_pop_click_look") + "</font>";
            Spanned result = Html.fromHtml(template);
            rewardPopView.setContent(result);
        } else {
            template = ResourceHelper.getString("m4399_ope_pop_delay_prompt")
                    + "<font color='#ff9515'>"
                    + ResourceHelper.getString("m4399_ope_pop_click_look") + "</font>";
            // Integer division rounds down and a zero result is raised to 1: 59 gives 1, 150 gives
            // 2.
            int time = remainTime / 60;
            if (time == 0) {
                time = 1;
            }
            content = String.format(template, time);
            rewardPopView.setContent((Html.fromHtml(content)));
        }
    }

    private int getRemainingTime() {
        return DeviceManager.getInstance().getCouponManager().minDelay();
    }

    /**
     * Nothing is shown while any bubble is up. A flagged message shows the generic prompt text,
     * with next set to 1 when a pending item also exists so Next can swap it in, else 0;
     * hasMessage is consumed on display. Without the flag, a pending item is shown directly with
     * its own content and listener.
     */
    private void showMessagePop() {
        if (promptPopView == null || messagePopView == null || rewardPopView == null) {
            return;
        }

        if (!promptPopView.isHidden() || !messagePopView.isHidden()
                || !rewardPopView.isHidden()) {
            return;
        }
        Spanned result;
        String content, template;
        if (hasMessage) {
            hasMessage = false;
            messagePopView.show(activity, assistView, state);
            messagePopView.setViewClickListener(messagePopListener);
            template = ResourceHelper.getString("m4399_ope_pop_msg_prompt")
                    + "<font color='#ff9515'>"
                    + ResourceHelper.getString("m4399_ope_pop_click_look") + "</font>";
            if (pendingMessage == null) {
                result = Html.fromHtml(String.format(template));
                setMessageContent("", result, 0);
            } else {
                content = String.format(template);
                result = Html.fromHtml(content);
                setMessageContent("", result, 1);
            }
            popHandler.postDelayed(messagePopHider, 5000);
        } else if (pendingMessage != null) {
            messagePopView.show(activity, assistView, state);
            messagePopView.setViewClickListener(pendingMessageListener);
            messagePopView.setCustomContent(pendingMessage);
            popHandler.postDelayed(messagePopHider, 5000);
        }
    }

    private void setPromptContent(String title, String content) {
        promptPopView.setTitle(title);
        promptPopView.setContent(content);
        promptPopView.setNext(0);
    }

    private void setMessageContent(String title, Spanned content, int next) {
        messagePopView.setTitle(title);
        messagePopView.setContent(content);
        messagePopView.setNext(next);
    }

    /**
     * A message always shows the dot; otherwise VIP state 0 or a hidden-assist setting hides it.
     */
    private void updateAssistVisibility() {
        if (hasMessage) {
            assistView.showDot();
        } else if (DeviceManager.getInstance().getUserInfo().getVipState() == 0
                || DeviceManager.getInstance().getUserInfo().isAssistHidden()) {
            assistView.hideDot();
        } else {
            assistView.showDot();
        }
    }

    /**
     * Started with CLEAR_TOP and request code 0, so the activity receives a result when the user
     * centre finishes.
     */
    private void openUserCenter() {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 0);
        Logger.logVerbose(intent.toString());
    }

    /**
     * Drops all pending mainHandler callbacks, then resolves the page URL asynchronously; the user
     * centre opens with FRG_TYPE 2 only once the link resolves, and backupUrl is not passed on.
     */
    private void openMessageCenter() {
        mainHandler.removeCallbacksAndMessages(null);
        WebPageHelper.requestPageUrl(activity, ApiConfig.gameGetUrl, ApiConfig.complaintListKey,
                new WebPageHelper.LinkCallback() {
                    @Override
                    public void onLinkResolved(String url, String backupUrl) {
                        Intent intent = new Intent(activity, UserCenterActivity.class);
                        intent.putExtra("MSG_URL", url);
                        intent.putExtra("FRG_TYPE", 2);
                        activity.startActivity(intent);
                    }
                });
    }

    /**
     * Opens the pushed item's URL with ACTION_VIEW, leaving the choice of handler to the system.
     */
    private void openPendingMessageUrl() {
        if (pendingMessage == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(pendingMessage.getUrl()));
        activity.startActivity(intent);
    }

    public AssistState getState() {
        return state;
    }

    /**
     * Null before creation and after destroy().
     */
    public AssistPosition getPosition() {
        if (assistView == null) {
            return null;
        }
        return assistView.getPosition();
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * An existing ball only gets its close area reset and its views made visible; otherwise the
     * game-level check, then the user-level check, must both pass before creation.
     */
    public void show() {
        if (assistView != null) {
            resetCloseArea();
            showViews();
            return;
        }
        boolean contextValid = checkContextAndConfig(activity);
        if (!contextValid) {
            Logger.logError("isContextAndConfigPermit is false,can't create");
            return;
        }
        boolean notReady = !isReadyToCreate();
        if (notReady) {
            Logger.logDebug("isUserReady is false,can't create");
            return;
        }
        createAssistWindows();
    }

    /**
     * Reached from handleClickEvent for a Click while in ActiveState: reports event 5, stops
     * animations, opens the user centre, and hides the prompt and the dot.
     */
    public void handleAssistClick() {
        EventStatistics.reportEvent(5);
        assistView.clearAnimations();
        openUserCenter();
        promptPopView.hide();
        assistView.hideDot();
        // VIP state 0 skips setBallHidden(true).
        if (DeviceManager.getInstance().getUserInfo().getVipState() != 0) {
            DeviceManager.getInstance().getUserInfo().setBallHidden(true);
        }
    }

    /**
     * Steps in order: compute the next state, run click handling against the old state, cancel all
     * mainHandler work, stop if the views are gone, let the next state attach its timeout, then,
     * only when the state changed, run drag/drop handling, animate the transition unless
     * closeWarned, and adopt the new state. The return value is whether the state changed;
     * TouchBallHandler stores it as longPressed for Touch and LongPress.
     */
    @Override
    public boolean onTouchAction(TouchBallHandler.TouchAction action) {
        AssistState next = state.nextState(action);
        Logger.logDebug("mCurrentState=" + state.getClass() + ",newState="
                + next.getClass());

        // Uses the state from before the transition, so only a Click that arrives while in
        // ActiveState opens the user centre.
        handleClickEvent(action);

        // Clearing here drops the previous state's pending callbacks before the next state
        // attaches its own.
        mainHandler.removeCallbacksAndMessages(null);
        if (assistView == null || closeAreaView == null) {
            Logger.logDebug("accept mAssistView has been destroy");
            return false;
        }

        if (next instanceof TimeoutScheduler) {
            ((TimeoutScheduler) next).attach(this, mainHandler);
        }

        // An action that leaves the state equal is rejected, and drag/drop handling runs only for
        // actions that change it.
        boolean consumed = !next.equals(state);
        final AssistState current = state;
        if (consumed) {
            handleDragEvent(action);
        }

        if (!closeWarned && consumed) {
            // Bubbles still up are moved to the new state's anchor only after the transition
            // animation finishes.
            current.onStateChanged(assistView, next, new AssistState.TransitionDone() {
                @Override
                public void onDone() {
                    if (!promptPopView.isHidden()) {
                        promptPopView.updatePosition(next);
                    }
                    if (!messagePopView.isHidden()) {
                        messagePopView.updatePosition(next);
                    }
                    if (!rewardPopView.isHidden()) {
                        rewardPopView.updatePosition(next);
                    }
                }
            });

            state = next;
        }
        if (consumed) {
            state = next;
        } else {
            System.out.println("--------- State machine reject event ---------- \n");
        }

        return consumed;
    }

    /**
     * Releases the ball and removes it from its window, removes the close area only while the
     * activity is unfinished, cancels mainHandler work and releases the bubbles. One exception
     * skips the remaining steps and is only logged.
     */
    public void destroy() {
        try {
            if (assistView != null && assistView.getWindowManager() != null) {
                assistView.release();
                assistView.getWindowManager().removeViewImmediate(assistView);
                assistView = null;
            }
            if (closeAreaView != null && closeAreaView.getWindowManager() != null
                    && activity != null && !activity.isFinishing()) {
                closeAreaView.getWindowManager().removeViewImmediate(closeAreaView);
                closeAreaView = null;
            }
            mainHandler.removeCallbacksAndMessages(null);
            releasePops();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("destroy mAssistView and mCloseArea and popView fail");
        }
        Logger.logDebug("destroy mAssistView and mCloseArea and popView");
    }

    /**
     * Bubbles are touched only when not marked hidden, the same set that showViews makes visible
     * again.
     */
    public void hideViews() {
        if (assistView != null) {
            assistView.setVisibility(View.GONE);
        }
        if (promptPopView != null && !promptPopView.isHidden()) {
            promptPopView.setVisibility(View.GONE);
        }
        if (messagePopView != null && !messagePopView.isHidden()) {
            messagePopView.setVisibility(View.GONE);
        }
        if (rewardPopView != null && !rewardPopView.isHidden()) {
            rewardPopView.setVisibility(View.GONE);
        }
    }

    /**
     * The pops are null after destroy(), so each is checked as in hideViews.
     */
    public void showViews() {
        if (assistView != null) {
            assistView.setVisibility(View.VISIBLE);
        }
        if (promptPopView != null && !promptPopView.isHidden()) {
            promptPopView.setVisibility(View.VISIBLE);
        }
        if (messagePopView != null && !messagePopView.isHidden()) {
            messagePopView.setVisibility(View.VISIBLE);
        }
        if (rewardPopView != null && !rewardPopView.isHidden()) {
            rewardPopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored unless the game-level check passes and the ball exists. A true flag lights the dot
     * at once; both values are stored and showMessagePop decides what, if anything, to show.
     */
    @Override
    public void setPendingMessage(boolean hasMessage, NewsItem message) {
        boolean result = checkContextAndConfig(activity);
        if (!result) {
            return;
        }
        if (assistView == null) {
            return;
        }
        if (hasMessage) {
            assistView.showDot();
        }
        this.hasMessage = hasMessage;
        this.pendingMessage = message;
        showMessagePop();
    }

    public BallStateStore getBallClock() {
        return ballClock;
    }

    /**
     * Precondition: ballClock exists, which needs createAssistWindows to have run; updateUser
     * checks this.
     */
    public BallStateStore updateClock(String username) {
        ballClock.setKeyPrefix(username);
        return ballClock;
    }

    /**
     * Resets the ball's look; on the first recorded click it marks the ball clicked and shows the
     * clock prompt only if it was never dragged either. The drop path in handleDragEvent mirrors
     * this, so the prompt appears once for whichever comes first.
     */
    public void refreshState() {
        if (assistView == null) {
            return;
        }
        initStateMachine();

        if (!ballClock.isBallClicked()) {
            ballClock.markBallClicked();
            // 首次点击悬浮球时显示气泡提示
            if (!ballClock.isBallDragged()) {
                showPromptPop(ResourceHelper.getString("m4399_ope_pop_clock_prompt"),
                        ResourceHelper.getString("m4399_ope_pop_clock_prompt_content"));
            }
        }
        updateMessagePopState();
    }

    /**
     * Resets the ball's look and refills the message bubble with the pending item, if any, with
     * popShown set so its first hide timer is skipped.
     */
    public void showPopsAfterResume() {
        if (assistView == null) {
            return;
        }
        initStateMachine();
        showPendingMessage();
        updateMessagePopState();
    }

    public void setPingReceiver(AssistView.PingReceiver receiver) {
        if (assistView != null) {
            assistView.setPingReceiver(receiver);
        }
    }

    // Other names the callers use: the SDK's screens tell the ball what happened.
    /** Back to the game from the index page, by a key or by the nav bar's left button. */
    public void onIndexKeyDown() { refreshState(); }
    /**
     * Same reset as onIndexKeyDown.
     */
    public void onBackToGame() { refreshState(); }
    /** The message centre closed: the pending pushed item is offered again. */
    public void onInformationClosed() { showPopsAfterResume(); }
    /**
     * Retries show(), which creates the ball if it was blocked earlier.
     */
    public void onActivationClosed() { show(); }
    /** Account switch: the prompt flags follow the new uid; nothing to re-key before the ball exists. */
    public void updateUser(String uid) { if (ballClock != null) updateClock(uid); }

    /**
     * Drag hides all bubbles, shows the close area, highlights it while the raw point lies inside
     * the position's ball rect, and moves the ball. Drop hides the close area; inside that rect it
     * destroys the ball and shows a warning toast, otherwise it moves the ball and shows the
     * first-drag prompt or the message bubble.
     */
    private void handleDragEvent(TouchBallHandler.TouchAction action) {
        // Read before any move, so the rect test uses the ball's rectangle from before this
        // action.
        AssistPosition position = assistView.getPosition();
        if (action == TouchBallHandler.TouchAction.Drag) {
            EventStatistics.reportEvent(1);
            hideAllPops();

            showCloseArea();
            if (position.getBallRect().contains(action.getRawX(), action.getRawY())) {
                closeAreaView.showHighlight();
            } else {
                closeAreaView.resetHighlight();
            }
            assistView.updatePosition(action.getRawX(), action.getRawY());
        } else if (action == TouchBallHandler.TouchAction.Drop) {
            resetCloseArea();
            if (position.getBallRect().contains(action.getRawX(), action.getRawY())) {
                EventStatistics.reportEvent(2);
                destroy();
                // Set after destroy so onTouchAction skips the transition animation and bubble
                // repositioning on the views destroy has just nulled.
                closeWarned = true;
                ToastUtils.show(activity,
                        ResourceHelper.getString("m4399_ope_pop_close_warning"));
            } else {
                assistView.moveTo(action.getRawX(), action.getRawY());

                // After the first drag, every later drop offers the message bubble instead.
                if (!ballClock.isBallDragged()) {
                    ballClock.markBallDragged();
                    // 首次拖动悬浮球时显示气泡提示
                    if (!ballClock.isBallClicked()) {
                        showPromptPop(ResourceHelper.getString("m4399_ope_pop_clock_prompt"),
                                ResourceHelper.getString("m4399_ope_pop_clock_prompt_content"));
                    }
                } else {
                    showMessagePop();
                }
            }
        }
    }

    private void handleClickEvent(TouchBallHandler.TouchAction action) {
        if (state instanceof ActiveState && action == TouchBallHandler.TouchAction.Click) {
            handleAssistClick();
        }
    }

    /**
     * Hide timers posted on popHandler with a 5000 ms delay; releasePops cancels any still
     * pending.
     */
    Runnable promptPopHider = new Runnable() {
        @Override
        public void run() {
            promptPopView.hide();
        }
    };

    Runnable rewardPopHider = new Runnable() {
        @Override
        public void run() {
            rewardPopView.hide();
        }
    };

    /**
     * Example: showPendingMessage sets popShown, so the timer it posts only clears the flag; a
     * timer posted by showMessagePop finds it false and hides the bubble.
     */
    Runnable messagePopHider = new Runnable() {
        @Override
        public void run() {
            if (!popShown) {
                messagePopView.hide();
            }
            popShown = false;
        }
    };

    /**
     * Fills the message bubble with the pending item and its listener without calling show(); used
     * by Next in the generic bubble and after resume.
     */
    private void showPendingMessage() {
        if (pendingMessage == null) {
            return;
        }
        popShown = true;
        messagePopView.setCustomContent(pendingMessage);
        messagePopView.setViewClickListener(pendingMessageListener);
        popHandler.postDelayed(messagePopHider, 5000);
    }

    /**
     * Delete, open and dismiss each drop pendingMessage, so a pushed item is offered only until
     * the user acts on it.
     */
    private AssistPopView.PopClickListener pendingMessageListener = new AssistPopView.PopClickListener() {
        @Override
        public void onDeleteClick() {
            pendingMessage = null;
            messagePopView.hide();
        }

        @Override
        public void onNextClick() {
        }

        @Override
        public void onContentClick() {
            EventStatistics.reportEvent(4);
            openPendingMessageUrl();
            pendingMessage = null;
            messagePopView.hide();
        }

        @Override
        public void onDismiss() {
            pendingMessage = null;
        }
    };

    /**
     * Generic message bubble: Next swaps in the pending item, and dismissing it calls
     * showMessagePop again, which shows any pending item left over.
     */
    private AssistPopView.PopClickListener messagePopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    messagePopView.hide();
                }

                @Override
                public void onNextClick() {
                    showPendingMessage();
                }

                @Override
                public void onContentClick() {
                    EventStatistics.reportEvent(3);

                    updateAssistVisibility();

                    // With a pending item the bubble stays up, re-anchored to ActiveState with the
                    // active icon, so Next can still offer that item; otherwise it hides.
                    if (pendingMessage == null) {
                        messagePopView.hide();
                    } else {
                        assistView.clearAnimations();
                        assistView.setIcon(new ActiveState().getLogo());
                        messagePopView.updatePosition(new ActiveState());
                    }
                    openMessageCenter();
                }

                @Override
                public void onDismiss() {
                    showMessagePop();
                }
            };

    /**
     * Opening the reward bubble goes to the user centre with FRG_TYPE 1; dismissing it falls
     * through to the message bubble.
     */
    private AssistPopView.PopClickListener rewardPopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    rewardPopView.hide();
                }

                @Override
                public void onNextClick() {
                }

                @Override
                public void onContentClick() {
                    Intent intent = new Intent(activity, UserCenterActivity.class);
                    intent.putExtra("FRG_TYPE", 1);
                    activity.startActivity(intent);
                    rewardPopView.hide();
                }

                @Override
                public void onDismiss() {
                    showMessagePop();
                }
            };

    /**
     * Dismissing the prompt lets the reward bubble show next.
     */
    private AssistPopView.PopClickListener promptPopListener =
            new AssistPopView.PopClickListener() {
                @Override
                public void onDeleteClick() {
                    promptPopView.hide();
                }

                @Override
                public void onNextClick() {
                }

                @Override
                public void onContentClick() {
                }

                @Override
                public void onDismiss() {
                    showRewardPop();
                }
            };

    /**
     * Clears message state and every pending bubble timer before hiding and nulling the bubbles.
     */
    private void releasePops() {
        hasMessage = false;
        pendingMessage = null;
        popHandler.removeCallbacksAndMessages(null);

        if (promptPopView != null) {
            promptPopView.hide();
            promptPopView = null;
        }

        if (messagePopView != null) {
            messagePopView.hide();
            messagePopView = null;
        }

        if (rewardPopView != null) {
            rewardPopView.hide();
            rewardPopView = null;
        }
    }
}
