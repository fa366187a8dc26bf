/*
 * Collects a phone number, a picture captcha and an SMS code, and submits the binding through one
 * AccountController made per view. The picture code loads when the view is created and again on
 * each tap on it. The send-SMS button requests a code using the phone and the captcha. When its
 * countdown ends, the stored captcha id is cleared and a new picture is loaded. Submitting puts
 * the sure button into its loading state and disables the inputs until the callback, which
 * finishes the activity on success or toasts the message on failure.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.m4399.operate.control.accountcenter.AccountController;
import cn.m4399.operate.ui.widget.PicCodeView;
import cn.m4399.operate.ui.widget.SendSmsButton;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * 手机绑定界面
 *
 */
public class PhoneBindFragment extends Fragment implements View.OnClickListener {

    // 手机号输入框
    private EditText phoneInput;
    // 图形验证码输入框
    private EditText codeInput;
    // 短信验证码输入框
    private EditText msgCodeInput;
    // 图形验证码imageview
    private PicCodeView picCodeView;
    // 发送短信按钮
    private SendSmsButton sendSmsButton;
    // 确定按钮
    private SureButtonView sureButton;
    // 取消按钮
    private Button cancelButton;

    // 网络请求控制对象
    private AccountController bindPresenter;

    /**
     * The four controls share this fragment's onClick, which dispatches on their resource ids.
     */
    private void bindListeners() {
        sendSmsButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        picCodeView.setOnClickListener(this);
    }

    /**
     * Only the phone and the SMS code are sent here; the picture captcha is used only by the SMS
     * request.
     */
    private void submitBind() {
        sureButton.showLoading();
        disableInputs();
        String phone = phoneInput.getText().toString();
        String msgCode = msgCodeInput.getText().toString();
        bindPresenter.bindPhone(phone, msgCode, new AccountController.BindCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                // If the fragment has detached by the time the result arrives, it returns before
                // restoring anything, so the inputs stay disabled.
                if (getActivity() == null) {
                    return;
                }
                sureButton.showButton();

                enableInputs();
                if (success) {
                    getActivity().finish();
                } else {
                    ToastUtils.show(getActivity(), msg);
                }
            }
        });
    }

    /**
     * Covers every input and button except the sure button and the picture view.
     */
    private void disableInputs() {
        // 禁用所有输入
        phoneInput.setEnabled(false);
        codeInput.setEnabled(false);
        msgCodeInput.setEnabled(false);
        sendSmsButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    private void enableInputs() {
        // 启用所有输入
        phoneInput.setEnabled(true);
        codeInput.setEnabled(true);
        msgCodeInput.setEnabled(true);
        sendSmsButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(ResourceHelper.getLayoutId("m4399_ope_phone_bind_fragment"), container, false);

        phoneInput = (EditText) view.findViewById(ResourceHelper.getId("phone_bind_phone"));
        codeInput = (EditText) view.findViewById(ResourceHelper.getId("phone_bind_code"));
        msgCodeInput = (EditText) view.findViewById(ResourceHelper.getId("phone_bind_msg_code"));
        picCodeView = (PicCodeView) view.findViewById(ResourceHelper.getId("phone_bind_pic_code"));
        sendSmsButton = (SendSmsButton) view.findViewById(ResourceHelper.getId("phone_bind_send_msg_code"));
        sureButton = (SureButtonView) view.findViewById(ResourceHelper.getId("phone_bind_sure"));
        sureButton.setButtonText(ResourceHelper.getString("m4399_ope_bind_sure"));
        cancelButton = (Button) view.findViewById(ResourceHelper.getId("phone_bind_cancel"));

        // 创建网络请求控制对象
        bindPresenter = new AccountController();

        bindListeners();

        // The first picture code is loaded as soon as the view exists.
        picCodeView.loadCode(bindPresenter);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getId("phone_bind_cancel")) {
            getActivity().finish();
            AccountController.reset();
        } else if (v.getId() == ResourceHelper.getId("phone_bind_pic_code")) {
            picCodeView.loadCode(bindPresenter);
        } else if (v.getId() == ResourceHelper.getId("phone_bind_send_msg_code")) {
            final String phone = phoneInput.getText().toString();
            String code = codeInput.getText().toString();
            sendSmsButton.requestCode(bindPresenter, phone, code,
                    new SendSmsButton.CountdownFinishListener() {
                @Override
                public void onFinish() {
                    // The stored captcha id is cleared first, then a new picture is loaded through
                    // the same presenter.
                    bindPresenter.setPicCodeId("");
                    picCodeView.loadCode(bindPresenter);
                }
            });
        } else if (v.getId() == ResourceHelper.getId("phone_bind_sure")) {
            submitBind();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the send-SMS countdown, whose finish listener reloads this fragment's picture
        // code.
        sendSmsButton.stopCountdown();
        super.onDestroy();
    }
}
