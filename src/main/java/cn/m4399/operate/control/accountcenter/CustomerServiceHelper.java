/*
 * Opens a QQ conversation for customer service and, separately, reports that the user closed an
 * alert popup. openQq picks the user's QQ or, if that is empty, the game's service QQ. It then
 * shows a progress dialog and arms timeoutTask for 2000 ms. The task dismisses the dialog and
 * launches QQ only if the dialog is still showing, so cancelling within that window stops the
 * launch. reportCloseAlert posts on its own and answers through CloseAlertCallback.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import app.async.http.client.PayHttpClient;
import cn.m4399.operate.device.ApiConfig;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

import org.apache.http.Header;
import org.json.JSONObject;

public class CustomerServiceHelper {
    private String qqNumber;
    private Context context;
    private FtnnProgressDialog progressDialog;
    /**
     * The isShowing check lets a cancelled or dismissed dialog abort the launch, and nulling the
     * field keeps a second run from acting.
     */
    Runnable timeoutTask = new Runnable() {
        @Override public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
                // Without QQ installed nothing is launched; a launch that throws, such as when no
                // activity handles the URI, gets the same install-QQ toast.
                if (DeviceHelper.isQqInstalled(context)) {
                    try {
                        String url = "";
                        if (TextUtils.isEmpty(DeviceManager.getInstance().getUserInfo().getQq())) {
                            // 如果用户QQ为空，打开游戏客服QQ；
                            url = DeviceManager.getInstance().getGameInfo().getServiceUrl();
                        } else {
                            // 否则打开 qqNumber 对应的QQ会话
                            url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber;
                        }

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        ToastUtils.show(context, ResourceHelper.getString("m4399_ope_warn_install_qq"));
                    }
                } else {
                    ToastUtils.show(context, ResourceHelper.getString("m4399_ope_warn_install_qq"));
                }
            }
        }
    };
    /**
     * A no-argument Handler binds to the Looper of the creating thread, so the helper must be
     * built on a thread with a Looper and timeoutTask runs there.
     */
    private Handler handler = new Handler();

    public void openQq(Context context) {
        this.context = context;

        String qq = "";
        if (TextUtils.isEmpty(DeviceManager.getInstance().getUserInfo().getQq())) {
            qq = DeviceManager.getInstance().getGameInfo().getServiceQq();
        } else {
            qq = DeviceManager.getInstance().getUserInfo().getQq();
        }

        this.qqNumber = qq;
        // If both QQ sources are empty the user gets a no-QQ toast, and no dialog or task is
        // created.
        if (TextUtils.isEmpty(qqNumber)) {
            ToastUtils.show(context, ResourceHelper.getString("m4399_ope_no_client_qq"));
            return;
        }
        progressDialog =
                FtnnProgressDialog.show(context, ResourceHelper.getString("m4399_ope_opening_qq"));
        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                progressDialog.dismiss();
                // Removing every callback and message on this handler makes sure the delayed
                // launch never fires after a cancel.
                handler.removeCallbacks(timeoutTask);
                handler.removeCallbacksAndMessages(null);
            }
        });

        handler.postDelayed(timeoutTask, 2000);
    }

    /**
     * 接口：上报关闭提醒弹窗的状态
     */
    public void reportCloseAlert(final CloseAlertCallback callback) {
        AsyncHttpClient client = new PayHttpClient();
        RequestParams params = new RequestParams();
        // Only a body code of 200 counts as success; the local close-alert state is then set to 1
        // before the callback runs.
        params.put("device", DeviceManager.getInstance().getDeviceJson());
        params.put("state", DeviceManager.getInstance().getUserInfo().getCloseAlertState());
        Logger.logVerbose("closeAlert params: " + params);
        client.post(ApiConfig.vipSetStopPopUrl, params, new JsonHttpResponseHandler() {

            @Override public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null && response.optInt("code") == 200) {
                    DeviceManager.getInstance().getUserInfo().setCloseAlertState(1);
                    callback.onResult(true, "");
                } else {
                    // optString yields an empty message when the field is absent.
                    final String message = response != null ? response.optString("message") : "";
                    callback.onResult(false, message);
                }
            }

            // Both failure overloads, for a JSON or a raw string error body, report the same
            // localized failure text.
            @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                            JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, ResourceHelper.getString("m4399_ope_perfect_info_submit_fail"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onResult(false, ResourceHelper.getString("m4399_ope_perfect_info_submit_fail"));
            }
        });
    }

    public interface CloseAlertCallback {
        void onResult(boolean success, String msg);
    }
}
