/*
 * Builds the user-center settings screen: rows for profile completion, phone binding, ID binding,
 * password change and logout, plus a production/test environment switch. onCreateView finds the
 * views and registers the fragment as UserCenterActivity's result listener. It then fills the rows
 * from the UserInfo held by DeviceManager. onClick routes each row to a fragment, a dialog or a
 * web page. The phone and password rows first resolve a page URL through WebPageHelper and then
 * load it with openWebPage in a CustomWebFragment, whose client calls a PageResultCallback once a
 * loaded URL contains result=success.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.auth.AuthFlow;
import cn.m4399.operate.model.auth.AuthInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.AccountJsListener;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.LogoutHelper;
import cn.m4399.operate.control.accountcenter.WebPageHelper;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.device.EventStatistics;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.UserCenterItemView;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * ucenter setting fragment
 */
public class PersonalSettingFragment extends Fragment
        implements UserCenterActivity.ResultListener, View.OnClickListener {

    /**
     * Kept so that a second tap on the ID row opens no new dialog while this one is still showing.
     */
    private NameAuthenticationDialog nameAuthDialog;
    private UserCenterItemView personalInfoItem;
    private UserCenterItemView bindPhoneItem;
    private UserCenterItemView bindIdItem;
    private UserCenterItemView changePwdItem;
    private UserCenterItemView logoutItem;
    private CommonNavView navView;
    /**
     * Snapshot taken in initData. The refresh methods read it, so they can only run after
     * onCreateView has completed.
     */
    private UserInfo userInfo;
    /**
     * Written only by refreshBindPhone. onClick reads it to choose between a toast and opening the
     * bind page.
     */
    private boolean phoneBound;

    private RadioGroup environGroup;
    private RadioButton productRadio;
    private RadioButton testRadio;

    /**
     * Sets the radios to match ApiConfig.debugEnabled. A change is saved through DeviceHelper
     * and, as the toast says, only takes effect after the game restarts.
     */
    private void initEnvironSwitch(View container) {
        environGroup = (RadioGroup) container.findViewById(ResourceHelper.getId("environ_switch"));

        productRadio = (RadioButton) container.findViewById(ResourceHelper.getId("product_radio"));
        testRadio = (RadioButton) container.findViewById(ResourceHelper.getId("test_radio"));
        // Both radios are set before the change listener below is attached, so this first sync
        // neither saves a setting nor shows the restart toast.
        if (ApiConfig.debugEnabled) {
            testRadio.setChecked(true);
            productRadio.setChecked(false);
        } else {
            testRadio.setChecked(false);
            productRadio.setChecked(true);
        }

        environGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other checked id saves nothing but still shows the restart toast.
                if (checkedId == ResourceHelper.getId("product_radio")) {
                    DeviceHelper.setTestEnvironment(getActivity(), false);
                } else if (checkedId == ResourceHelper.getId("test_radio")) {
                    DeviceHelper.setTestEnvironment(getActivity(), true);
                }
                ToastUtils.show(getActivity(), "重启游戏才生效~");
            }
        });
    }

    /**
     * Must run after onCreateView has found the item views, because it writes their titles and
     * then redraws the phone and ID rows.
     */
    private void initData() {
        userInfo = DeviceManager.getInstance().getUserInfo();
        personalInfoItem.setTitle(ResourceHelper.getString("m4399_ope_perfect_info_title"));
        bindPhoneItem.setTitle(ResourceHelper.getString("m4399_ope_usercenter_action_bind_phone"));
        bindIdItem.setTitle(ResourceHelper.getString("m4399_ope_setting_id_bind"));
        changePwdItem.setTitle(ResourceHelper.getString("m4399_ope_usercenter_action_change_pwd"));
        logoutItem.setTitle(ResourceHelper.getString("m4399_ope_usercenter_action_logout"));

        // 控制完善资料的显示
        if (userInfo.getVipState() != 0) {
            // Only ever makes the row visible. When the VIP state is 0, the row keeps the
            // visibility the layout gives it.
            personalInfoItem.setVisibility(View.VISIBLE);
        }
        // 刷新绑定手机状态
        refreshBindPhone();
        refreshBindIdItem();
    }

    /**
     * All five rows share this fragment's onClick, which dispatches on view id.
     */
    private void bindClickListeners() {
        personalInfoItem.setOnClickListener(this);
        bindPhoneItem.setOnClickListener(this);
        bindIdItem.setOnClickListener(this);
        changePwdItem.setOnClickListener(this);
        logoutItem.setOnClickListener(this);
    }

    /**
     * The right-click listener dismisses the dialog and then logs out, which finishes the
     * activity. The left one only dismisses it.
     */
    private void showLogoutDialog() {
        final DialogCommon dialog = new DialogCommon(getActivity());
        DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
        info.title = ResourceHelper.getString("m4399_ope_warnning");
        info.message = ResourceHelper.getString("m4399_ope_usercenter_logout_warnning_msg");
        info.buttonTexts = new String[]{ResourceHelper.getString("m4399_ope_cancel"),
                ResourceHelper.getString("m4399_ope_confirm")};
        dialog.showInfoWithListeners(info,
                new DialogCommon.RightClickListener() {
                    @Override
                    public void onRightClick() {
                        dialog.dismiss();
                        logout();
                    }
                }, new DialogCommon.LeftClickListener() {
                    @Override
                    public void onLeftClick() {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Opens url in a CustomWebFragment. backupUrl is the fallback page if url fails to load, and
     * callback may be null. Nothing happens while a web fragment is already opening.
     */
    private void openWebPage(final String url, final String backupUrl,
                             String titleName, final PageResultCallback callback) {
        if (CustomWebFragment.isOpening()) {
            // 多次调用只执行一次
            return;
        }

        // The fragment is placed in the "framelayout" container first; the JS bridge and the web
        // client are attached to it afterwards.
        final CustomWebFragment webFragment = new CustomWebFragment();
        webFragment.setTitle(titleName);
        webFragment.setUrl(url);
        webFragment.setContainerId(ResourceHelper.getId("framelayout"));
        WebPageHelper.replaceFragment(getActivity(), webFragment);
        // 添加注入 js互调方法
        AccountJsHandler jsHandler = new AccountJsHandler();
        // Both bridge events close the web page and show the text the page sent back as a long
        // toast.
        jsHandler.setListener(new AccountJsListener() {
            @Override
            public void onResult(String userName) {
                WebPageHelper.popFragment(getActivity());
                Toast.makeText(getActivity(), userName, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMessage(String msg) {
                WebPageHelper.popFragment(getActivity());
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
        // Registered under the name that the script injected in onPageFinished calls.
        webFragment.addJavascriptInterface(jsHandler, "TimeoutCheck");

        webFragment.setWebClient(new BaseWebClient() {
            @Override
            public void onClose(CustomWebFragment webFragment) {
                super.onClose(webFragment);
                WebPageHelper.popFragment(getActivity());
            }

            @Override
            public void onPageFinished(CustomWebFragment customWebFragment, WebView view, String url) {
                // Runs for every finished page and passes the page's body HTML to checkResponse on
                // the bridge registered above.
                view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");

                super.onPageFinished(customWebFragment, view, url);
                // URL中包含了result=success表示提交成功
                if (url.indexOf("result=success") > 0) {
                    // A null callback means a success URL has no effect beyond the default client
                    // handling.
                    if (callback != null) {
                        callback.onPageResult(customWebFragment, view, url);
                    }
                }
            }

            @Override
            public void onReceivedError(CustomWebFragment webFragment, WebView view,
                                        int errorCode, String description, String errorUrl) {
                super.onReceivedError(webFragment, view, errorCode, description, errorUrl);
                // 当前加载失败
                if (errorUrl.equals(url)) {
                    // Here url is openWebPage's own argument, so the fallback only applies when
                    // the main page fails and a non-empty backup that differs from it exists.
                    // Example: main A fails, so backup B is loaded. If B then fails, errorUrl is B
                    // and not A, so nothing is reloaded and no loop starts.
                    if (!TextUtils.isEmpty(backupUrl) && !backupUrl.equals(url)) {
                        view.loadUrl(backupUrl);
                    }
                }
            }
        });
    }

    /**
     * Finishes the host activity first, then clears the account caches through LogoutHelper.
     */
    private void logout() {
        getActivity().finish();
        // clear caches
        LogoutHelper.logout(true, false);
    }

    @Override
    public void onDone() {
        // The state check and the enabled flag read DeviceManager's current UserInfo, while the
        // status text and the arrow read the userInfo field.
        if (DeviceManager.getInstance().getUserInfo().getIdcardState() != 0
                && DeviceManager.getInstance().getUserInfo().getIdcardState() != 4) {
            bindIdItem.setStatusText(userInfo.isIdcardEditable() ?
                    ResourceHelper.getString("m4399_ope_setting_click_upd")
                    : ResourceHelper.getString("m4399_ope_setting_has_checked"));
            bindIdItem.setArrowVisible(userInfo.isIdcardEditable() ? View.VISIBLE : View.INVISIBLE);
            bindIdItem.setEnabled(DeviceManager.getInstance().getUserInfo().isIdcardEditable());

            new LoginValidator().loginSilently(getActivity(), true, new LoginValidator.LoginCallback() {
                @Override
                public void onLoginSuccess(User user) {
                    // The fragment may be detached, or its activity may be finishing, by the time
                    // the login answers.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        Logger.logDebug("PersonalSettingFragment is finished!");
                        return;
                    }

                    Logger.logDebug("reValidateUser finished");
                }

                @Override
                public void onLoginFailed(int errorCode, String errorMsg, String simpleMsg) {
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With an invalid activity, it returns the base Fragment view without inflating, so no
        // item fields are set and no listeners are bound.
        if (ActivityStateChecker.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_personal_setting"), container, false);
        personalInfoItem = (UserCenterItemView) view.findViewById(ResourceHelper.getId("personal_info"));
        bindPhoneItem = (UserCenterItemView) view.findViewById(ResourceHelper.getId("personal_bind_phone"));
        bindIdItem = (UserCenterItemView) view.findViewById(ResourceHelper.getId("personal_bind_id"));
        changePwdItem = (UserCenterItemView) view.findViewById(ResourceHelper.getId("personal_pwd"));
        logoutItem = (UserCenterItemView) view.findViewById(ResourceHelper.getId("personal_logout"));
        navView = (CommonNavView) view.findViewById(ResourceHelper.getId("personal_nav"));
        navView.setLeftText(ResourceHelper.getString("m4399_ope_usercenter_nav_title"));
        navView.setRightButton(ResourceHelper.getString("m4399_ope_usercenter_back_to_game"));
        // Left pops the fragment back stack, and right finishes the activity to return to the
        // game.
        navView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                getActivity().getSupportFragmentManager().getFragments();
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onRightClick() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        ((UserCenterActivity) getActivity()).setResultListener(this);
        // Order matters: initData needs the item views found above, and bindClickListeners hooks
        // those same views up to onClick.
        initData();
        bindClickListeners();
        initEnvironSwitch(view);
        return view;
    }

    /**
     * refresh bind phone item
     */
    public void refreshBindPhone() {
        // TextUtils.isEmpty treats both null and "" as unbound. The row shows the no-bind text in
        // one colour, or else the bound number in another, and phoneBound is set to match.
        if (TextUtils.isEmpty(userInfo.getBindedPhone())) {
            phoneBound = false;
            bindPhoneItem.setRightText(ResourceHelper.getString("m4399_ope_usercenter_no_bind"),
                    DeviceManager.getInstance().getContext().getResources()
                            .getColor(ResourceHelper.getColorId("m4399_ope_ball_tv_in")));
        } else {
            phoneBound = true;
            bindPhoneItem.setRightText(userInfo.getBindedPhone(),
                    DeviceManager.getInstance().getContext().getResources()
                            .getColor(ResourceHelper.getColorId("m4399_ope_right_content_color")));
        }
    }

    public void refreshBindIdItem() {
        // States 0 and 4 show the click-to-complete text. Any other state shows the update prompt
        // if the ID card is editable, or else the already-checked text.
        if (userInfo.getIdcardState() != 0
                && userInfo.getIdcardState() != 4) {
            bindIdItem.setStatusText(userInfo.isIdcardEditable() ?
                    ResourceHelper.getString("m4399_ope_setting_click_upd")
                    : ResourceHelper.getString("m4399_ope_setting_has_checked"));
        } else {
            bindIdItem.setStatusText(ResourceHelper.getString("m4399_ope_setting_click_perfect"));
        }
        // The arrow and whether the row is clickable follow isIdcardEditable in every state.
        bindIdItem.setArrowVisible(userInfo.isIdcardEditable() ? View.VISIBLE : View.INVISIBLE);
        bindIdItem.setEnabled(userInfo.isIdcardEditable());
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by resource ids looked up by name. Every row but logout returns early
        // when the activity is invalid. Each row reports its own statistics event before it acts.
        if (v.getId() == ResourceHelper.getId("personal_info")) {
            if (ActivityStateChecker.isInvalid(getActivity())) {
                return;
            }

            EventStatistics.reportEvent(26);
            WebPageHelper.replaceFragment(getActivity(), new PerfectInfoFragment());
        } else if (v.getId() == ResourceHelper.getId("personal_bind_phone")) {
            if (ActivityStateChecker.isInvalid(getActivity())) {
                return;
            }

            EventStatistics.reportEvent(22);
            // A bound phone gets only a toast. Otherwise the page URL and the backup URL are
            // resolved first and then passed to bindPhone.
            if (phoneBound) {
                ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_usercenter_action_bind_phone_exist"));
            } else {
                WebPageHelper.requestPageUrl(getActivity(), ApiConfig.oauthGetUrl, ApiConfig.bindPhoneAction,
                        new WebPageHelper.LinkCallback() {
                            @Override
                            public void onLinkResolved(String url, String backupUrl) {
                                bindPhone(url, backupUrl);
                            }
                        });
            }
        } else if (v.getId() == ResourceHelper.getId("personal_bind_id")) {
            if (ActivityStateChecker.isInvalid(getActivity())) {
                return;
            }
            EventStatistics.reportEvent(25);
            if (getActivity() != null && !getActivity().isFinishing()) {
                // The auth info is fetched first because the dialog is built with it.
                AuthFlow.fetchAuthInfo(null, new AuthFlow.AuthInfoCallback() {
                    @Override
                    public void onAuthInfoLoaded(AuthInfo authInfo) {
                        // A new dialog is built only when none exists yet or the previous one is
                        // no longer showing, so a double tap cannot stack dialogs.
                        if (nameAuthDialog == null || !nameAuthDialog.isShowing()) {
                            nameAuthDialog = new NameAuthenticationDialog(getActivity(), false,
                                    new OperateCenter.NameAuthSuccessListener() {
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onAuthSuccess(int tag) {
                                            // A successful ID bind refreshes the anti-indulge
                                            // control before the success toast.
                                            DeviceManager.getInstance().getAntiIndulgeControl().refresh();
                                            ToastUtils.show(DeviceManager.getInstance().getContext(),
                                                    ResourceHelper.getString("m4399_ope_bind_id_success"));
                                        }
                                    }, authInfo);
                            nameAuthDialog.show();
                        }
                    }
                });
            }
        } else if (v.getId() == ResourceHelper.getId("personal_pwd")) {
            if (ActivityStateChecker.isInvalid(getActivity())) {
                return;
            }

            EventStatistics.reportEvent(23);
            // The password page follows the same resolve-then-open path as the phone page, but
            // with the change-password action.
            WebPageHelper.requestPageUrl(getActivity(), ApiConfig.oauthGetUrl, ApiConfig.changePasswordAction,
                    new WebPageHelper.LinkCallback() {
                        @Override
                        public void onLinkResolved(String url, String backupUrl) {
                            changePassword(url, backupUrl);
                        }
                    });
        } else if (v.getId() == ResourceHelper.getId("personal_logout")) {
            EventStatistics.reportEvent(24);
            showLogoutDialog();
        }
    }

    /**
     * On success the page result finishes this fragment's activity and then builds the warning
     * dialog on DeviceManager's activity instead. Confirming clears the account cache.
     */
    public void changePassword(final String url, final String backupUrl) {
        openWebPage(url, backupUrl, ResourceHelper.getString("m4399_ope_usercenter_action_change_pwd"),
                new PageResultCallback() {
            @Override
            public void onPageResult(CustomWebFragment webFragment, WebView view, String url) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                final DialogCommon dialog = new DialogCommon(DeviceManager.getInstance().getActivity());
                DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
                info.title = ResourceHelper.getString("m4399_ope_warnning");
                info.message = ResourceHelper.getString("m4399_ope_usercenter_change_pwd_warnning_msg");
                // Only one button text is given, and no left listener is passed.
                info.buttonTexts = new String[]{ResourceHelper.getString("m4399_ope_confirm")};
                dialog.showInfoWithListeners(info,
                        new DialogCommon.RightClickListener() {
                            @Override
                            public void onRightClick() {
                                dialog.dismiss();
                                // clear cache of account
                                LogoutHelper.logout(true, false);
                            }
                        }, null);

                // Neither an outside touch nor back closes it, so the confirm button, which always
                // logs out, is the only way out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * BindPhoneCallback signs the user in again once the page reports success, and then the phone
     * row is redrawn.
     */
    public void bindPhone(String url, String backupUrl) {
        openWebPage(url, backupUrl, ResourceHelper.getString("m4399_ope_usercenter_action_bind_phone"),
                new BindPhoneCallback(this));
    }

    /**
     * Called by openWebPage's client only when a finished page's URL contains result=success. The
     * url argument is that finished URL.
     */
    interface PageResultCallback {
        void onPageResult(CustomWebFragment webFragment, WebView view, String url);
    }
}
