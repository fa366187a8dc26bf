/*
 * Handles the result of the silent login that BindPhoneCallback starts after a phone bind. On
 * success it shows the bind-success toast and redraws the phone row of the fragment it reaches
 * through callback.fragment. On failure it only shows the not-logged-in toast, and only while that
 * fragment still has an activity.
 */
package cn.m4399.operate.ui.fragment;

import android.widget.Toast;

import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

class BindPhoneUserCallback implements LoginValidator.LoginCallback {
    final BindPhoneCallback callback;

    BindPhoneUserCallback(BindPhoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoginSuccess(User user) {
        // The success toast uses DeviceManager's context, so it does not depend on the fragment
        // still being attached.
        Toast.makeText(DeviceManager.getInstance().getContext(),
                ResourceHelper.getString("m4399_ope_usercenter_action_bind_phone_success"),
                Toast.LENGTH_LONG).show();

        // refreshBindPhone redraws the row from the fragment's userInfo field and updates
        // phoneBound.
        callback.fragment.refreshBindPhone();
    }

    @Override
    public void onLoginFailed(int errorCode, String errorMsg, String simpleMsg) {
        if (callback.fragment.getActivity() != null) {
            Toast.makeText(callback.fragment.getActivity(),
                    ResourceHelper.getString("m4399_ope_error_unlogin"),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
