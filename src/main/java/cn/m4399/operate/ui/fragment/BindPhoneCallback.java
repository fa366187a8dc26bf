/*
 * After the bind-phone web page reports success, signs the user in again silently through
 * LoginValidator, and passes the result to BindPhoneUserCallback, which reaches the owning
 * fragment through this object's fragment field.
 */
package cn.m4399.operate.ui.fragment;

import android.webkit.WebView;

import cn.m4399.operate.control.accountcenter.LoginValidator;

class BindPhoneCallback implements PersonalSettingFragment.PageResultCallback {
    final PersonalSettingFragment fragment;

    BindPhoneCallback(PersonalSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageResult(CustomWebFragment webFragment, WebView view, String url) {
        // The silent login needs an activity, so it is skipped once the fragment is detached.
        if (fragment.getActivity() != null) {
            new LoginValidator().loginSilently(fragment.getActivity(), true,
                    new BindPhoneUserCallback(this));
        }
    }
}
