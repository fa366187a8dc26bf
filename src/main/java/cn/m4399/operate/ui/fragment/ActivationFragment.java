/*
 * Lets the user enter or fetch an activation code and submits it through GameActivator. Tapping
 * the link layout opens GetActivationCodeActivity. A returned "qrCode" is copied to the clipboard
 * and placed in the edit box. During submission the button shows loading and the inputs are locked
 * until the callback restores them. Success finishes the host activity, and vip state 2 also
 * reopens the account center.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.m4399.operate.control.accountcenter.AccountCenterNav;
import cn.m4399.operate.control.accountcenter.GameActivator;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * 用于激活游戏账号的界面
 */
public class ActivationFragment extends Fragment {
    private LinearLayout wapLayout;
    private EditText codeEdit;
    private SureButtonView sureButton;
    /**
     * Created anew for each view in onCreateView.
     */
    private GameActivator activationPresenter;

    private void bindListeners() {
        wapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GetActivationCodeActivity.class);
                // Request code 1 is the one onActivityResult accepts for a fetched code.
                startActivityForResult(intent, 1);
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitActivation();
            }
        });
    }

    /**
     * Sends the code exactly as typed; no empty check is made here, so validation rests with
     * GameActivator.
     */
    private void submitActivation() {
        sureButton.showLoading();
        disableInputs();
        String code = codeEdit.getText().toString();
        activationPresenter.activate(code, new GameActivator.ActivateCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // The callback can arrive after the fragment is detached; returning early avoids
                // touching views without an activity.
                if (getActivity() == null){
                    return;
                }
                sureButton.showButton();
                enableInputs();
                if (success) {
                    ToastUtils.show(getActivity(), message);
                    getActivity().finish();
                    // When the user info reports vip state 2, the account center is opened after
                    // the activation page closes.
                    if (DeviceManager.getInstance().getUserInfo().getVipState() == 2) {
                        AccountCenterNav.openAccountCenter(getActivity());
                    }
                } else {
                    ToastUtils.show(getActivity(), message);
                }
            }
        });
    }

    private void disableInputs() {
        codeEdit.setEnabled(false);
        wapLayout.setEnabled(false);
    }

    private void enableInputs() {
        codeEdit.setEnabled(true);
        wapLayout.setEnabled(true);
    }

    // 将获取的兑换码复制到剪切板
    @SuppressLint("NewApi")
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(getContext().CLIPBOARD_SERVICE);
        // ClipData needs Honeycomb or later; older releases use the text-only setText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText(
                    "Copy the qrCode on clipboard", text);
            clipboard.setPrimaryClip(clip);

        } else {
            clipboard.setText(text);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            String qrCode = data.getStringExtra("qrCode");
            // An empty or missing code leaves the edit box and clipboard untouched.
            if (!TextUtils.isEmpty(qrCode)) {
                copyToClipboard(qrCode);
                codeEdit.setText(qrCode);
                // The cursor is placed after the inserted code.
                codeEdit.setSelection(qrCode.length());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_activation_code_fragment"), container, false);

        wapLayout = (LinearLayout) view
                .findViewById(ResourceHelper.getIdId("activation_go_code_wap"));
        codeEdit = (EditText) view
                .findViewById(ResourceHelper.getIdId("activation_code_edit"));
        sureButton = (SureButtonView) view.findViewById(ResourceHelper.getIdId("activation_sure"));

        sureButton.showText(ResourceHelper.getString("m4399_ope_activation_sure"));

        activationPresenter = new GameActivator();

        bindListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the float ball the activation page is gone, whichever way it closed.
        DeviceManager.getInstance().getFloatBall().onActivationClosed();
    }
}
