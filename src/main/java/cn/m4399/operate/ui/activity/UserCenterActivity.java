/*
 * Shows one user-center page in this activity, chosen by the "FRG_TYPE" intent extra: an index
 * page, a coupon list, or an embedded web page for messages or coupon instructions. onCreate
 * builds the page through createFragment and places it in the "framelayout" container, and it
 * finishes the activity when no page can be built. Results from launched activities arrive in
 * onActivityResult. That method passes an image uri to the share dialog, notifies the result
 * listener, or, for an account switch, reads the token, uid and account type and calls
 * switchAccount. switchAccount posts the refresh token, updates the shared user info and coupon
 * state held by DeviceManager, and reports progress and refresh to the first fragment when it
 * implements ProgressCallback or Refreshable.
 */
package cn.m4399.operate.ui.activity;

import app.async.AsyncCallback;
import app.async.AsyncResult;
import app.async.http.client.PayHttpClient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.ComplaintsCallback;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.fragment.BaseWebClient;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;
import cn.m4399.operate.util.ActivityStateChecker;
import cn.m4399.recharge.model.PayOrder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserCenterActivity extends FragmentActivity {
    /**
     * Page selector read from "FRG_TYPE" in onCreate; onDestroy later checks it for 2 to tell the
     * float ball that the information page closed.
     */
    private int fragmentType = 0;
    private String messageUrl;
    /**
     * The no-op default lets onActivityResult call onDone for request 1001 even when
     * setResultListener was never called.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onDone() {
        }
    };

    /**
     * Called for every account-switch result that is cancelled, has another result code, or
     * carries no data; it currently does nothing.
     */
    private void onSwitchCancelled() {
    }

    // 0: index, 1: coupon list, 2: information center, 3: how to get coupons
    private Fragment createFragment() {
        // Any value other than 1, 2 or 3 falls through to the index page.
        switch (fragmentType) {
            case 1:
                return new CouponListFragment();
            case 2:
                // Type 2 needs a "MSG_URL" extra; without it null is returned, and onCreate then
                // finishes the activity.
                messageUrl = getIntent().getStringExtra("MSG_URL");
                if (messageUrl == null) {
                    return null;
                }
                // createWebFragment can also return null, when a CustomWebFragment is already
                // showing, which likewise ends in finish().
                return createWebFragment(messageUrl, ResourceHelper.getString("m4399_ope_usercenter_information_center"));
            case 3:
                // The instructions URL comes from the coupon info held by the PayOrder singleton.
                return createWebFragment(PayOrder.getInstance().getCouponInfo().getHowToGetUrl(),
                        ResourceHelper.getString("m4399_ope_coupon_how_to_get"));
            case 0:
            default:
                return new IndexFragment();
        }
    }

    ///////////////////////////////////////////////
    // Actions
    ///////////////////////////////////////////////

    private void popOrFinish() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // When nothing is on the back stack there is nothing to pop, so the activity closes rather
        // than leaving an empty container.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            finish();
        } else {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Refreshes the session for the account chosen in the switch screen. The result is applied to
     * the shared UserInfo, and the current page is then refreshed or the app is relaunched.
     */
    private void switchAccount(final String refreshToken, final String uid, final String accountType) {
        AsyncHttpClient httpClient = new PayHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        // The device JSON is built for the new uid, not the one currently logged in.
        params.add("device", DeviceManager.getInstance().buildDeviceJsonForUid(uid));

        // The suid parameter is sent only when the game info enables it, and it uses the suid
        // cached in the current user info.
        if (DeviceManager.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid",
                    DeviceManager.getInstance().getUserInfo().getCachedSuid());
        }

        // The first fragment the manager lists is taken as the current page, so this expects at
        // least one fragment to be attached.
        Fragment pageInfo = getSupportFragmentManager().getFragments().get(0);
        // Either role may be missing, so each later use is null-checked.
        final ProgressCallback progressCallback = (pageInfo instanceof ProgressCallback) ? (ProgressCallback) pageInfo : null;
        final Refreshable refreshable = (pageInfo instanceof Refreshable) ? (Refreshable) pageInfo : null;

        httpClient.post(ApiConfig.REFRESH_TOKEN_URL, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        if (progressCallback != null) {
                            // The progress indicator appears when the request starts and is hidden
                            // again in both response paths.
                            progressCallback.showProgress(2);
                        }
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Logger.logVerbose(
                                "onSuccess: [ statusCode="
                                        + statusCode
                                        + ", response="
                                        + response
                                        + "]");

                        if (progressCallback != null) {
                            progressCallback.hideProgress();
                        }
                        // Success is decided by "code" 200 in the JSON body, not by the HTTP
                        // status.
                        if (response.optInt("code") == 200) {
                            // Need check if the uid is changed.
                            UserInfo userInfo = DeviceManager.getInstance()
                                    .getUserInfo();
                            if (response.optJSONObject("result") != null) {
                                // When the uid differs from the stored one, cached coupons are
                                // cleared, the float ball switches user, the login result is
                                // applied, and delayed coupons are requested again. When it is the
                                // same uid, only the login result is applied.
                                if (!uid.equals(userInfo.getUid())) {
                                    DeviceManager.getInstance().getCouponManager().clear();
                                    DeviceManager.getInstance().getFloatBall().updateUser(uid);
                                    userInfo.applyLoginResult(
                                            response.optJSONObject("result"), accountType);
                                    DeviceManager
                                            .getInstance()
                                            .getCouponManager()
                                            .requestDelayCoupons(new AsyncCallback() {

                                                @Override
                                                public void onResult(AsyncResult result) {
                                                    Logger.logDebug("UserCenterActivity request delay coupon finished");
                                                }

                                            });
                                } else {
                                    // If it is the host uid, update it directly.
                                    userInfo.applyLoginResult(
                                            response.optJSONObject("result"), accountType);
                                }
                            }
                            // With a global listener registered and a user copy available,
                            // anti-indulge state is updated and the listener gets the new user.
                            // Otherwise the app's launch activity is started with CLEAR_TOP.
                            OperateCenter.OnInitGloabListener onInitGloabListener = OperateCenter.getInstance().getOnInitGloabListener();
                            if (onInitGloabListener != null && userInfo != null && userInfo.toUserCopy() != null) {
                                DeviceManager.getInstance().getAntiIndulgeControl().update();
                                onInitGloabListener.onSwitchUserAccountFinished(true, userInfo.toUserCopy());
                                // A page that can refresh reloads itself; a page that only shows
                                // progress shows its error state instead.
                                if (refreshable != null) {
                                    refreshable.refresh();
                                } else if (progressCallback != null) {
                                    progressCallback.showError();
                                }
                            } else {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        } else {
                            // The server's message is shown when present; an empty message falls
                            // back to a generic failure text.
                            String errorMessage = response.optString("message");
                            if (StringUtils.isEmpty(errorMessage)) {
                                Toast.makeText(
                                        UserCenterActivity.this,
                                        ResourceHelper
                                                .getString("m4399_ope_switch_user_failed_error_known"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(
                                        UserCenterActivity.this,
                                        errorMessage,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String errorResponse, Throwable throwable) {
                        // Transport or parse failures give the same generic toast and, where
                        // possible, the page's error state.
                        Logger.logVerbose("onFailure: [ statusCode="
                                + statusCode + ", errorResponse="
                                + errorResponse + "]");

                        Toast.makeText(
                                UserCenterActivity.this,
                                ResourceHelper
                                        .getString("m4399_ope_switch_user_failed_error_known"),
                                Toast.LENGTH_SHORT).show();
                        if (progressCallback != null) {
                            progressCallback.showError();
                        }
                    }

                });
    }

    /**
     * Replaces the listener that is notified when request 1001 returns.
     */
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the checker finishes the activity, creation stops before any page or layout is set
        // up.
        if (ActivityStateChecker.checkAndFinish(this)) {
            return;
        }

        // The orientation follows the operate center configuration.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        Intent intent = getIntent();
        fragmentType = intent.getIntExtra("FRG_TYPE", 0);
        // Without a page to show (see createFragment) the activity closes.
        Fragment fragment = createFragment();
        if (fragment == null) {
            finish();
            return;
        }
        // The transaction is only scheduled, so the container from setContentView on the next line
        // exists by the time it runs. commitAllowingStateLoss avoids the exception a plain commit
        // throws after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(ResourceHelper.getIdId("framelayout"), fragment).commitAllowingStateLoss();
        setContentView(ResourceHelper.getLayoutId("m4399_ope_activity_usercenter"));
    }

    /**
     * Returns null when a CustomWebFragment is already showing. Title, URL and container id are
     * set before init().
     */
    public CustomWebFragment createWebFragment(String url, String title) {
        if (CustomWebFragment.isShowing()) {
            return null;
        }
        CustomWebFragment customWebFragment = new CustomWebFragment();
        customWebFragment.setTitle(title);
        customWebFragment.setUrl(url);
        customWebFragment.setContainerId(ResourceHelper.getIdId("framelayout"));
        customWebFragment.init();
        customWebFragment.setWebClient(new BaseWebClient() {
            @Override
            public void onClose(CustomWebFragment customWebFragment) {
                super.onClose(customWebFragment);
                // Closing the web page pops the back stack, or finishes the activity when the
                // stack is empty.
                popOrFinish();
            }
        });
        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        // The page can call the "CommitComplaintsSuccess" JS interface; when a complaint is
        // committed, the activity finishes.
        customWebFragment.addJsInterface(handler, "CommitComplaintsSuccess");
        handler.setListener(new ComplaintsCallback() {
            @Override
            public void onCommitted() {
                finish();
            }
        });
        return customWebFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8888 returns a picked image; its uri goes to the share dialog currently held in
        // ShareDialog.current.
        if (requestCode == 8888 && data != null) {
            Uri uri = data.getData();
            ShareDialog.current.loadImage(uri);
        } else if (requestCode == 1001) {
            resultListener.onDone();
        } else if (requestCode == 6666) {
            if (resultCode == RESULT_CANCELED) {
                onSwitchCancelled();
            } else if (resultCode == RESULT_OK) {
                // Request 6666 with RESULT_OK and data carries the switched account.
                if (data != null) {
                    String token = data.getStringExtra(
                            "refresh_token");
                    String accountType = data.getStringExtra(
                            "account_type");
                    // The uid stays "" when the extra is absent, and it becomes "0" when the long
                    // fallback finds no long value.
                    String uid = "";
                    if (data.hasExtra("uid")) {
                        try {
                            // A numeric uid fails the cast and is read as a long.
                            uid = (String) data.getExtras().get("uid");
                        } catch (Exception e) {
                            uid = String.valueOf(data.getLongExtra("uid", 0L));
                        }
                    }
                    Logger.logVerbose("After account changed: ["
                            + accountType + ", " + uid + "]");
                    switchAccount(token, uid, accountType);
                } else {
                    onSwitchCancelled();
                }
            } else {
                onSwitchCancelled();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each visible IndexFragment tells the float ball about the key press. The default
        // handling still runs afterwards, so back navigation is unchanged.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof IndexFragment && fragment.isVisible()) {
                DeviceManager.getInstance().getFloatBall().onIndexKeyDown();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (fragmentType == 2) {
            DeviceManager.getInstance().getFloatBall().onInformationClosed();
        }

        // When the static screenshot flag is set, AuthActivity is started with a screenshot
        // request and the flag is cleared so it fires once.
        if (UserCenterActivity.screenshotRequested) {
            Intent intent = new Intent(this, AuthActivity.class);
            intent.putExtra("screenshot_request", true);
            startActivity(intent);
            UserCenterActivity.screenshotRequested = false;
        }
        super.onDestroy();
    }

    /**
     * Callback for the result of request 1001, set through setResultListener.
     */
    public interface ResultListener {
        void onDone();
    }

    /**
     * Page info fragments
     */
    public interface Refreshable {
        void refresh();
    }

    /**
     * Page info fragments
     */
    public interface ProgressCallback {
        /**
         * The int selects a kind of progress display; switchAccount passes 2.
         */
        void showProgress(int type);
        void hideProgress();
        void showError();
    }

    /**
     * Shared by all instances; it is read and reset only in onDestroy.
     */
    public static boolean screenshotRequested = false;
}
