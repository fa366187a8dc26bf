/*
 * Supports the web-page screens. requestPageUrl asks a server endpoint for a page link and hands
 * it to a LinkCallback, while the other helpers check for intent handlers and swap fragments in
 * the framelayout container. requestPageUrl shows a shared loading dialog, posts type, device,
 * state and top_bar, and hides the dialog on any reply. On code 200 it either returns the URL
 * directly or, when a backup URL is given, first probes it with a HEAD request. Failures only show
 * a toast, and the callback is not called.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import app.async.http.client.PayHttpClient;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各个webview页面的帮助类。
 */
public class WebPageHelper {
    /**
     * One dialog slot is shared by all calls: showLoading replaces the reference and hideLoading
     * clears it, so overlapping requests can dismiss only the most recently shown dialog.
     */
    private static FtnnProgressDialog loadingDialog;

    /**
     * 请求url
     */
    public static void requestPageUrl(final Activity activity,
                                      String url,
                                      String type,
                                      final LinkCallback callback) {

        showLoading(activity);

        AsyncHttpClient client = new PayHttpClient();
        final RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getState());

        //是否需要右上角按钮
        params.put("top_bar", 1);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Logger.logVerboseFormat("rquest link success: %s", response);

                hideLoading(activity);

                try {
                    // Codes other than 200 end here with the dialog hidden and no callback; a
                    // missing result object throws JSONException, which is printed.
                    if (response.optInt("code") == 200) {
                        final String url = response.getJSONObject("result").optString("url");

                        final String backupUrl = response.getJSONObject("result").optString("url_backup");

                        // With a backup URL, the primary URL is checked by a HEAD request under a
                        // second dialog: success passes (url, backupUrl) and failure passes
                        // (backupUrl, backupUrl). Without a backup, the callback gets (url, "").
                        if (!TextUtils.isEmpty(backupUrl)) {
                            final FtnnProgressDialog dialog = FtnnProgressDialog.show(activity, ResourceHelper.getString("m4399_ope_loading_page"));
                            // The probe uses a plain AsyncHttpClient on ports 80 and 443 instead
                            // of PayHttpClient.
                            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

                            client.head(url, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    if (callback != null) {
                                        callback.onLinkResolved(url, backupUrl);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                    if (callback != null) {
                                        callback.onLinkResolved(backupUrl, backupUrl);
                                    }
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onLinkResolved(url, "");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errResponse) {
                hideLoading(activity);
                ToastUtils.show(activity, ResourceHelper.getString("m4399_ope_error_known"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                hideLoading(activity);
                ToastUtils.show(activity, ResourceHelper.getString("m4399_ope_error_known"));
            }
        });
    }

    /**
     * 显示加载框
     */
    private static void showLoading(Activity activity) {
        // A null or finishing activity gets no dialog, because a dialog needs a live window to
        // attach to.
        if (!isActivityValid(activity)) {
            Logger.logVerbose("activity is invalid:" + activity);
            return;
        }
        loadingDialog = new FtnnProgressDialog(activity, ResourceHelper.getString("m4399_ope_loading_page"));
        loadingDialog.show();
    }

    /**
     * 隐藏加载框
     */
    private static void hideLoading(Activity activity) {
        // When the activity is finishing this returns early, so loadingDialog keeps its reference
        // until the next showLoading replaces it.
        if (!isActivityValid(activity)) {
            Logger.logVerbose("activity is invalid:" + activity);
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private static boolean isActivityValid(Activity activity) {
        return !(activity == null || activity.isFinishing());
    }

    /**
     * Queries through the application context and returns true when at least one activity resolves
     * an intent that carries only this action.
     */
    public static boolean canHandleAction(String action) {
        Context context = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(action);
        int size = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS).size();
        return size > 0;
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(ResourceHelper.getIdId("framelayout"), fragment);
        // The back stack entry is named after the fragment class. commitAllowingStateLoss lets the
        // swap run even after the activity has saved its state, at the cost of losing the change
        // if that state is later restored.
        ft.addToBackStack(fragment.getClass().getName());
        ft.commitAllowingStateLoss();
    }

    public static void popFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Otherwise popBackStack reverses the last replaceFragment transaction; it runs
        // asynchronously, so the fragment list changes only after this method returns.
        if (fm.getFragments().size() == 1) {//只有一个fragment就关闭了activity
            activity.finish();
        } else {
            fm.popBackStack();
        }
    }

    /**
     * backupUrl is empty when the server gave none; after a failed probe, both arguments are the
     * backup URL.
     */
    public interface LinkCallback {
        public void onLinkResolved(String url, String backupUrl);
    }
}
