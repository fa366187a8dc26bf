/*
 * Collects a real name and an ID number, cleans each field as the user types, and submits both
 * through an IdCardBinder. Two TextWatchers show or hide each field's clear icon. They enable the
 * submit button when both fields hold text and disable it when the edited field becomes empty.
 * Submitting locks the inputs until the binder's callback unlocks them; on success the activity
 * finishes and may open an activation or VIP page. The second button either just closes the
 * activity or starts an account switch, depending on the show_cancel argument.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountGuide;
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 让玩家输入姓名和身份证号码。
 */
public class IDBindFragment extends Fragment {
    LimitEditText nameInput;
    LimitEditText idInput;
    SureButtonView submitButton;
    Button switchAccountButton;
    private RelativeLayout clearNameLayout;
    private RelativeLayout clearIdLayout;

    /**
     * Written in the submit click handler from the current field text just before binding.
     */
    String realName;
    String idNumber;
    /**
     * A new binder is created for each view that onCreateView inflates.
     */
    IdCardBinder idCardBinder;
    /**
     * Read from the arguments with a default of false; when true the second button is relabelled
     * as cancel and only finishes the activity.
     */
    boolean showCancel;
    /**
     * Defaults to true when the arguments do not carry the key.
     */
    boolean shouldActivate; // 是否绑定后需要激活账户

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                ResourceHelper.getLayoutId("m4399_ope_id_bind_fragment"),
                container, false);
        nameInput = view.findViewById(ResourceHelper.getIdId("id_bind_realname"));
        idInput = view.findViewById(ResourceHelper.getIdId("id_bind_identify"));
        submitButton = view.findViewById(ResourceHelper.getIdId("id_bind_submit"));
        switchAccountButton = view
                .findViewById(ResourceHelper.getIdId("id_bind_switch_account"));
        clearNameLayout = view.findViewById(ResourceHelper.getIdId("id_bind_del_realname"));
        clearIdLayout = view.findViewById(ResourceHelper.getIdId("id_bind_del_identify"));

        idCardBinder = new IdCardBinder();

        submitButton.showText(ResourceHelper.getString("m4399_ope_bind_sure"));
        // Starts disabled; only the text watchers turn it on, once both fields hold text.
        submitButton.setEnabled(false);
        nameInput.setLimitType(1);
        idInput.setLimitType(2);
        // getArguments() returns null when no bundle was set, so this fragment must be created
        // with an arguments Bundle.
        showCancel = getArguments().getBoolean("show_cancel", false);
        shouldActivate = getArguments().getBoolean("should_activate", true);
        if (showCancel) {
            switchAccountButton.setText(ResourceHelper.getString("m4399_ope_cancel"));
        }
        // Listeners are attached after every view and flag is assigned, because the watchers and
        // click handlers read those fields.
        initListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shows the float ball again whenever this fragment is destroyed, whatever the bind
        // result.
        DeviceManager.getInstance().getFloatBall().show();
    }

    private void initListeners() {
        submitButton.setOnClickListener(new SubmitClickListener());
        switchAccountButton.setOnClickListener(new SwitchAccountClickListener());
        nameInput.addTextChangedListener(nameWatcher);
        idInput.addTextChangedListener(idWatcher);
        clearNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the name watcher, which hides the clear icon and disables the
                // submit button.
                nameInput.setText("");
            }
        });
        clearIdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                idInput.setText("");
            }
        });
    }

    private class SubmitClickListener implements View.OnClickListener {
        private class BindResultCallback implements IdCardBinder.IdBindCallback {

            @Override
            public void onResult(boolean status, String error) {
                // The callback can arrive after the fragment has left its activity; returning
                // early avoids touching views or toasts without a context.
                if (getActivity() == null) {
                    return;
                }
                // The button and the inputs are restored for both success and failure, undoing
                // what the click handler locked.
                submitButton.showButton();
                enableInputs();
                if (status) {
                    ToastUtils.show(getActivity(), ResourceHelper.getString("m4399_ope_bind_id_success"));
                    getActivity().finish();
                    UserInfo mUserInfo = DeviceManager.getInstance().getUserInfo();
                    // Activation takes precedence; the VIP page opens only when activation is not
                    // required or already done and getVipState() returns 2.
                    if (shouldActivate && !mUserInfo.isActivated()) {
                        AccountGuide.showActivation(getActivity());
                    } else if (mUserInfo.getVipState() == 2) {
                        AccountGuide.showVipPage(getActivity());
                    }
                } else {
                    // On failure the binder's error text is shown as given and the form stays open
                    // for another try.
                    ToastUtils.show(getActivity(), error);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Both values are read at click time and passed on without further checks beyond the
            // filtering the watchers already did.
            realName = nameInput.getText().toString();
            idNumber = idInput.getText().toString();

            // Inputs stay locked until BindResultCallback calls enableInputs, which prevents a
            // second submit while the first is pending.
            submitButton.showLoading();
            disableInputs();

            idCardBinder.bindIdCard(realName, idNumber, new BindResultCallback());
        }
    }

    private class SwitchAccountClickListener implements View.OnClickListener {
        private class SwitchLoginListener implements OperateCenter.OnLoginFinishedListener {

            @Override
            public void onLoginFinished(boolean isLoginSuccess, int loginFrom,
                                        User quickSwitchLastUser) {
                // Re-enabled whether or not the login succeeded, undoing the lock set in onClick.
                switchAccountButton.setClickable(true);
                if (isLoginSuccess) {
                    getActivity().finish();
                    // After a successful switch the anti-indulge state is reset and the global
                    // listener, if one is registered, is told the switch finished.
                    DeviceManager.getInstance().getAntiIndulgeControl().reset();
                    OperateCenter.OnInitGloabListener mInitGloabListener = OperateCenter.getInstance()
                            .getOnInitGloabListener();
                    if (mInitGloabListener != null) {
                        mInitGloabListener.onSwitchUserAccountFinished(false,
                                quickSwitchLastUser);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // In cancel mode the button only closes the activity; otherwise it starts an account
            // switch.
            if (showCancel) {
                getActivity().finish();
            } else {
                // Blocks repeated switch requests until SwitchLoginListener reports back.
                switchAccountButton.setClickable(false);
                OperateCenter.getInstance().switchAccount(
                        DeviceManager.getInstance().getActivity(),
                        new SwitchLoginListener());
            }
        }
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit; the button is enabled only if the other field is also non-empty
            // at that moment.
            if (s != null && !TextUtils.isEmpty((s.toString()))) {
                clearNameLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(idInput.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                clearNameLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The selection is captured first because the deletion below uses the caret position
            // from before this method changes the text.
            selectionStart = nameInput.getSelectionStart();
            selectionEnd = nameInput.getSelectionEnd();
            String realName = s.toString();
            // 含非法字符时提示，并只保留中文
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$",
                    realName) && !TextUtils.isEmpty(realName)) {
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_real_name_limit"));
                // The check accepts Latin letters, Chinese characters, '|' and apostrophes, but
                // the replacement keeps only Chinese characters, so any rejected character also
                // drops the Latin letters in the same name.
                String filtered = StringUtils.removeMatches("[^\\u4E00-\\u9FA5]", realName);
                // The watcher is detached so that replacing the text does not re-enter this
                // method.
                nameInput.removeTextChangedListener(this);
                s.replace(0, s.length(), filtered.trim());
                nameInput.addTextChangedListener(this);
                // After filtering the caret is placed at the end of the new text.
                selectionEnd = selectionStart = s.length();
            } // 限制姓名长度
            // Half the excess weighted length is deleted, rounded up; for example an excess of 5
            // gives 5 / 2 + 1 = 3 characters removed before the caret.
            int overNum = StringUtils.getWeightedLength(s.toString()) - 30;
            if (overNum > 0) {
                int toBeDeleted;
                if (overNum % 2 == 0) {
                    toBeDeleted = overNum / 2;
                } else {
                    toBeDeleted = overNum / 2 + 1;
                }
                // The start is capped at the text length so the delete range stays inside the
                // buffer.
                int deleteStart = selectionStart - toBeDeleted > s.length() ? s.length() : selectionStart
                        - toBeDeleted;
                s.delete(deleteStart, selectionEnd);
                // Setting the text again fires the watchers, which refresh the clear icon and the
                // submit button state.
                nameInput.setText(s);
                realName = s.toString().trim();
                // The caret is placed at the length of the trimmed name, which is at most the text
                // length.
                nameInput.setSelection(realName.length());
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    private TextWatcher idWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && !TextUtils.isEmpty((s.toString()))) {
                clearIdLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(nameInput.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                clearIdLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * <p>
         * 限制身份证号码格式：前17位为数字，第18位可为数字或X，最多18位
         * </p>
         */
        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = idInput.getSelectionStart();
            selectionEnd = idInput.getSelectionEnd();
            // When validateIdInput rewrote the text, the caret is moved to the end of the new
            // text.
            if (!TextUtils.isEmpty(s.toString())) {
                if (validateIdInput(s)) {
                    selectionStart = selectionEnd = s.length();
                }
            }// 限制身份证的位数
            // The field holds at most 18 characters; for example 20 characters with the caret at
            // 20 delete positions 18 to 20.
            int overNum = s.length() - 18;
            if (overNum > 0) {
                int deleteStart = selectionStart - overNum > s.length() ? s.length()
                        : selectionStart - overNum;
                // The excess is removed just before the caret, so extra characters typed in the
                // middle are the ones dropped.
                s.delete(deleteStart, selectionEnd);
                idInput.setText(s);
                idInput.setSelection(s.length());
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };

    /**
     * Returns true only when it rewrote s. Up to 17 characters must all be digits; at 18
     * characters the first 17 must be digits and the last a digit or X; anything longer is always
     * rewritten. The rewrite keeps digits only, so a trailing X is removed with the rest.
     */
    private boolean validateIdInput(Editable s) {
        boolean needFiltered = false;
        // 检查是否含非数字字符（第18位允许X）
        if (s.length() > 0 && s.length() <= 17) {
            if (!StringUtils.matches("[0-9]+", s.toString())) {
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_real_name_limit"));
                needFiltered = true;
            }
        } else if (s.length() == 18) {
            if (!StringUtils.matches("[0-9]+", s.toString().substring(0, 17))) {
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_real_name_limit"));
                needFiltered = true;
            } else if (!StringUtils.matches("[0-9|X]", s.toString().substring(17, 18))) {
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_card_last"));
                needFiltered = true;
            }
        } else if (s.length() > 18) {
            needFiltered = true;
        }
        if (needFiltered) {
            String idNumber = StringUtils.removeMatches("[^\\d]",
                    s.toString());
            // idWatcher is detached while the text is replaced so this rewrite does not trigger
            // afterTextChanged again.
            idInput.removeTextChangedListener(idWatcher);
            s.replace(0, s.length(), idNumber.trim());
            idInput.addTextChangedListener(idWatcher);
        }
        return needFiltered;
    }

    /**
     * Paired with enableInputs: the submit handler calls this and the bind callback reverses it.
     */
    final void disableInputs() {
        nameInput.setEnabled(false);
        idInput.setEnabled(false);
        submitButton.setClickable(false);
        switchAccountButton.setClickable(false);
    }

    /**
     * Also makes the switch-account button clickable again, even if the switch listener has not
     * yet reported back.
     */
    final void enableInputs() {
        nameInput.setEnabled(true);
        idInput.setEnabled(true);
        submitButton.setClickable(true);
        switchAccountButton.setClickable(true);
    }
}
