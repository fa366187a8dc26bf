/*
 * Builds the header of the account page. It inflates its own layout and fills in the user's name,
 * avatar, balance and unread-message dot from the DeviceManager user snapshot. Taps on the avatar,
 * messages, gift, website and customer-service entries lead to pages or dialogs. Game
 * configuration from DeviceManager decides whether the ping badge and the common service entry
 * appear, and updateExtraInfo supplies the gift and website actions that onClick later reads. The
 * float ball pushes ping readings through onPing while this view is attached, and both the silent
 * login and the unread-message check end by calling finishLoading on the page controller.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.User;
import cn.m4399.operate.base.ui.PageController;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.device.UnreadMessageChecker;
import cn.m4399.operate.model.GameAssistInfo;
import cn.m4399.operate.model.NewsItem;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.fragment.FragmentBuilders;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.util.ActivityStateChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

public class HeadInfoView extends RelativeLayout implements View.OnClickListener, AssistView.PingReceiver {
    /**
     * Snapshot of the current user, replaced on every refreshUserInfo call and read by
     * updateServiceEntry.
     */
    private UserInfo userState;
    private View baseInfoView;
    private ImageView vipArrow;
    private TextView userNameView, siteView;
    private ImageView avatarView;
    /**
     * Filled only by updateExtraInfo and passed to the gift and website dialogs in onClick; they
     * stay null until a GameAssistInfo with a gift or website action arrives.
     */
    private String siteAction, giftAction, giftUrl;
    private ImageView msgDot;
    private LinearLayout msgView, giftView, qqView, pingView;
    private ImageView customerServiceImg;
    private TextView customerServiceView;
    private AnimationDrawable avatarAnimation;
    private InquiryBar inquiryBar = null;
    private View lineOneView, lineTwoView;
    private UnreadMessageChecker messageChecker;
    private PageController pgController;
    private TextView pingValueView;

    private RelativeLayout avatarViewGroup;// 头像

    /**
     * The order matters: initViews creates inquiryBar, messageChecker and the child views that
     * refreshUserInfo uses. pgController is only set later through setPgController, but the
     * callbacks started here call it, so it must be set before they fire.
     */
    public HeadInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        setClickListeners();
        refreshUserInfo();
        // Revalidate the token
        revalidateUser();
    }

    private void initViews(Context context) {
        int layoutId = ResourceHelper.getLayoutId("m4399_ope_index_base_info");
        // With this view as root, the layout is attached here and inflate returns this view
        // itself, so baseInfoView and this are the same object for every lookup below.
        baseInfoView = LayoutInflater.from(context).inflate(layoutId, this);
        vipArrow = (ImageView) baseInfoView.findViewById(ResourceHelper.getIdId("index_vip_arrow"));
        userNameView = (TextView) baseInfoView.findViewById(ResourceHelper.getIdId("index_user_name"));
        avatarView = (ImageView) baseInfoView.findViewById(ResourceHelper.getIdId("index_user_avater"));
        msgView = (LinearLayout) baseInfoView.findViewById(ResourceHelper.getIdId("index_msg_view"));
        giftView = (LinearLayout) baseInfoView.findViewById(ResourceHelper.getIdId("index_gift"));
        qqView = (LinearLayout) baseInfoView.findViewById(ResourceHelper.getIdId("index_client_qq"));
        customerServiceView = (TextView) baseInfoView.findViewById(ResourceHelper.getIdId("customer_service"));
        customerServiceImg = (ImageView) this.findViewById(ResourceHelper.getIdId("customerServiceImg"));
        siteView = (TextView) baseInfoView.findViewById(ResourceHelper.getIdId("index_site"));

        lineOneView = baseInfoView.findViewById(ResourceHelper.getIdId("index_line_one"));
        lineTwoView = baseInfoView.findViewById(ResourceHelper.getIdId("index_line_two"));

        avatarViewGroup = (RelativeLayout) baseInfoView.findViewById(ResourceHelper.getIdId("index_head_avater_view"));
        msgDot = (ImageView) baseInfoView.findViewById(ResourceHelper.getIdId("index_msg_dot"));

        pingView = (LinearLayout) baseInfoView.findViewById(ResourceHelper.getIdId("ping_view"));
        // Decided once at construction from the game config; later config changes do not toggle
        // the badge.
        pingView.setVisibility(DeviceManager.getInstance().getGameInfo().isPingShown() ? View.VISIBLE : View.GONE);
        pingValueView = (TextView) baseInfoView.findViewById(ResourceHelper.getIdId("ping_value_tv"));

        // The listener stays registered and returns true so each frame still draws. The cast needs
        // the arrow's drawable in the layout to be an AnimationDrawable, or it throws on the first
        // draw.
        vipArrow.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                avatarAnimation = (AnimationDrawable) vipArrow.getDrawable();
                avatarAnimation.start();
                return true;
            }
        });

        messageChecker = new UnreadMessageChecker();

        inquiryBar = (InquiryBar) baseInfoView.findViewById(ResourceHelper.getIdId("inquiry_bar"));
        inquiryBar.setTextSize(12);

        // Pairs with onDetachedFromWindow, which clears this registration.
        DeviceManager.getInstance().getFloatBall().setPingReceiver(this);
    }

    private void setClickListeners() {
        qqView.setOnClickListener(this);
        avatarViewGroup.setOnClickListener(this);
        msgView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        siteView.setOnClickListener(this);
    }

    /**
     * Vip state 0 shows the common QQ entry only when the game config allows it; any other vip
     * state always shows the VIP entry with its own icon and label. Needs userState, so it runs at
     * the end of refreshUserInfo.
     */
    private void updateServiceEntry() {
        if (userState.getVipState() == 0) {
            if (DeviceManager.getInstance().getGameInfo().isCommonServiceShown()) {
                qqView.setVisibility(VISIBLE);
                customerServiceImg.setImageResource(ResourceHelper
                        .getDrawableId("m4399_ope_custmer_service_common"));
                customerServiceView.setText(ResourceHelper.getString("m4399_ope_common_qq_client"));
            } else {
                qqView.setVisibility(GONE);
            }
        } else {
            qqView.setVisibility(VISIBLE);
            customerServiceImg.setImageResource(ResourceHelper
                    .getDrawableId("m4399_ope_custmer_service_vip"));
            customerServiceView.setText(ResourceHelper.getString("m4399_ope_vip_qq_client"));
        }
    }

    /**
     * Re-validates the current user silently.
     */
    private void revalidateUser() {
        // Whichever way the login ends, the page's loading state is finished; only the success
        // path first checks that the activity is still alive.
        new LoginValidator().loginSilently(getActivity(), true,
                new LoginValidator.LoginCallback() {
                    @Override
                    public void onLoginSuccess(User user) {
                        if (isActivityFinished()) {
                            return;
                        }
                        pgController.finishLoading();
                        Logger.logDebug("reValidateUser finished");
                    }

                    @Override
                    public void onLoginFailed(int status, String message, String extra) {
                        pgController.finishLoading();
                    }
                });
    }

    private boolean isActivityFinished() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.logDebug("IndexFragment's activity is finished!");
            return true;
        }
        return false;
    }

    /**
     * The cast assumes the view was inflated with a FragmentActivity context; any other context
     * throws ClassCastException here.
     */
    private FragmentActivity getActivity() {
        return (FragmentActivity) getContext();
    }

    public void setPgController(PageController controller) {
        pgController = controller;
    }

    public void refreshUserInfo() {
        // Called from the constructor and again from outside to pick up a changed account; each
        // call starts a new balance load and a new message check.
        userState = DeviceManager.getInstance().getUserInfo();

        inquiryBar.loadBalanceWithRetry(userState.getUid(),
                userState.getAccessToken(), DeviceManager.getInstance().getGameInfo().getGameId());

        // Update message state
        messageChecker.check(new UnreadMessageChecker.Callback() {
            @Override
            public void onResult(boolean result, NewsItem newsItem) {
                // The check answers later, so a page whose activity has gone is skipped before any
                // view is touched. INVISIBLE keeps the dot's space in the layout.
                if (isActivityFinished()) {
                    return;
                }
                pgController.finishLoading();
                if (result) {
                    msgDot.setVisibility(View.VISIBLE);
                } else {
                    msgDot.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 有昵称优先显示昵称
        String nick = userState.getNick();
        String userName = userState.getUserName();
        // Nick wins over user name: nick "" and user name "abc" shows "abc". If both are empty,
        // the view keeps whatever text it had before.
        if (!StringUtils.isEmpty(nick)) {
            userNameView.setText(nick);
        } else if (!StringUtils.isEmpty(userName)) {
            userNameView.setText(userName);
        }
        // The rounded displayer shapes the avatar. An empty avatar URI and a failed load both fall
        // back to the default avatar drawable, and loaded images are cached in memory and on disk.
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(360))
                .showImageForEmptyUri(ResourceHelper.getDrawableId("m4399_ope_avatar_default"))
                .showImageOnFail(ResourceHelper.getDrawableId("m4399_ope_avatar_default"))
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(
                userState.getAvatar(), avatarView, option);
        updateServiceEntry();
    }

    /**
     * When both the gift and the website action are empty, only the whole line is hidden and the
     * stored siteAction, giftAction and giftUrl keep their earlier values. lineTwoView is hidden
     * here when there is no website but is never shown again by this method.
     */
    public void updateExtraInfo(GameAssistInfo info) {
        if (TextUtils.isEmpty(info.getGiftAction())
                && TextUtils.isEmpty(info.getWebsiteAction())) {
            lineOneView.setVisibility(View.GONE);
        } else {
            siteAction = info.getWebsiteAction();
            giftAction = info.getGiftAction();
            giftUrl = info.getGiftWap();
            lineOneView.setVisibility(View.VISIBLE);
            // Gift and website entries are toggled separately, so either can appear alone on the
            // visible line.
            if (TextUtils.isEmpty(info.getGiftAction())) {
                giftView.setVisibility(View.GONE);
            } else {
                giftView.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(info.getWebsiteAction())) {
                siteView.setVisibility(View.GONE);
                lineTwoView.setVisibility(View.GONE);
            } else {
                siteView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The ball outlives the page: it lets go of this header once the page is gone. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DeviceManager.getInstance().getFloatBall().setPingReceiver(null);
    }

    @Override
    public void onPing(int ms) {
        if (pingValueView != null && pingView != null) {
            // A reading of zero or below shows the gray no-value badge. Otherwise the two
            // game-config thresholds split the range with strict less-than: with thresholds 100
            // and 300, 80 ms is green, 100 ms is orange and 300 ms is red.
            if (ms <= 0) {
                pingValueView.setText(ResourceHelper.getString("m4399_ope_ping_no_value"));
                pingView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_gray_bg"));
            } else {
                if (ms < DeviceManager.getInstance().getGameInfo().getPingFluentThreshold()) {
                    pingValueView.setText(String.format(ResourceHelper.getString("m4399_ope_ping_fluent"), ms));
                    pingView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_green_bg"));
                } else if (ms < DeviceManager.getInstance().getGameInfo().getPingNormalThreshold()) {
                    pingValueView.setText(String.format(ResourceHelper.getString("m4399_ope_ping_normal"), ms));
                    pingView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_orange_bg"));
                } else {
                    pingValueView.setText(String.format(ResourceHelper.getString("m4399_ope_ping_unsmooth"), ms));
                    pingView.setBackgroundResource(ResourceHelper.getDrawableId("m4399_ope_ping_red_bg"));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ids come from ResourceHelper at run time, so the branches compare with if/else instead
        // of switching on constants.
        int viewId = view.getId();
        if (viewId == ResourceHelper.getIdId("index_client_qq")) {
            // After reporting the event and opening the contact dialog, the animated VIP arrow is
            // hidden and the dot flag is set on the shared user info.
            EventStatistics.reportEvent(8);
            ContactServiceDialog contactServiceDialog = new ContactServiceDialog(getActivity());
            contactServiceDialog.show();
            vipArrow.setVisibility(View.GONE);
            DeviceManager.getInstance().getUserInfo().setPercenterDotShown(true);
        } else if (viewId == ResourceHelper.getIdId("index_head_avater_view")) {
            // The event is reported before the activity check, so a tap on a dead activity is
            // still counted.
            EventStatistics.reportEvent(6);
            if (ActivityStateChecker.isInvalid(getActivity())) {
                return;
            }
            WebPageHelper.replaceFragment(getActivity(), new PersonalSettingFragment());
        } else if (viewId == ResourceHelper.getIdId("index_msg_view")) {
            if (ActivityStateChecker.isInvalid(getActivity())) {
                return;
            }
            // The dot is cleared as soon as the tap is handled, before the link resolves, whether
            // or not the page later opens.
            msgDot.setVisibility(View.INVISIBLE);
            WebPageHelper.requestPageUrl(getActivity(), ApiConfig.gameGetUrl, ApiConfig.complaintListKey,
                    new WebPageHelper.LinkCallback() {
                        @Override
                        public void onLinkResolved(String link, String backupUrl) {
                            new FragmentBuilders.DialogBuilder(getActivity())
                                    .setType(9).setUrl(link)
                                    .setTitle(ResourceHelper.getString("m4399_ope_usercenter_information_center")).show();
                        }
                    });

        } else if (viewId == ResourceHelper.getIdId("index_gift")) { // Gift bag
            // Uses giftAction and giftUrl as last stored by updateExtraInfo.
            new FragmentBuilders.DialogBuilder(getActivity())
                    .setType(10).setAction(giftAction).setUrl(giftUrl)
                    .setTitle(ResourceHelper.getString("m4399_ope_index_gift"))
                    .setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_gift_bag"))
                    .setMessage(ResourceHelper.getString("m4399_ope_pop_gift_bag_msg")).show();
        } else if (viewId == ResourceHelper.getIdId("index_site")) {
            // The website dialog gets only siteAction and no URL.
            new FragmentBuilders.DialogBuilder(getActivity())
                    .setType(11).setAction(siteAction)
                    .setTitle(ResourceHelper.getString("m4399_ope_index_website"))
                    .setImage(ResourceHelper.getDrawableId("m4399_ope_dialog_img_website"))
                    .setMessage(ResourceHelper.getString("m4399_ope_pop_website_msg")).show();
        }
    }

}
