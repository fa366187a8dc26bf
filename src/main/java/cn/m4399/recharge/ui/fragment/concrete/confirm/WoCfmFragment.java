/*
 * Drives a pay confirmation page where the user types a phone number, requests an SMS captcha,
 * then submits that captcha to pay. The CaptchaSmsPay presenter is the same object as
 * payProcessor. It does the requests and reports back through the two CaptchaCallback methods this
 * fragment implements. The get-captcha click hands the number to the presenter, and
 * onCaptchaSmsResult then locks the number field. submitPay sends the typed captcha and shows a
 * progress dialog, which onCaptchaResult dismisses. On a successful result the number is saved in
 * LaunchHistory and prefilled on the next visit.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

import app.core.pay.LaunchHistory;
import app.core.pay.PayTypeRegistry;
import app.core.pay.SdkContext;
import app.pay.registry.PayImplRegistry;
import app.pay.sdk.ext.CaptchaSmsPay;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.navigation.PageNavigation;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.TimedEnabledButton;

public class WoCfmFragment extends TypeFragment implements CaptchaCallback, PageNavigation {
    private EditText telEdit;
    private EditText captchaEdit;
    private Button getCaptchaButton;
    /**
     * Set in initData by casting payProcessor, so the registry must return a CaptchaSmsPay for
     * this page or the cast throws ClassCastException.
     */
    private CaptchaSmsPay captchaPresenter;
    /**
     * Created on first use by showValidatingProgress and reused after that; both callbacks dismiss
     * it if it exists.
     */
    private FtnnProgressDialog progressDialog;
    private TimedEnabledButton confirmButton;

    private void initBackText() {
        TextView backView = (TextView) findView("back_text");
        if (backView != null) {
            backView.setText(getStringRes("m4399_rec_previous_step"));
        }
    }

    /**
     * Relies on captchaEdit already being found in onCreateView, because a watcher is attached to
     * it below.
     */
    private void initInputViews() {
        this.telEdit = (EditText) findView("edt_tel");
        this.getCaptchaButton = (Button) findView("btn_get_captcha");
        this.getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String tel = WoCfmFragment.this.telEdit.getEditableText().toString();
                // The number is stored in SdkContext before beginPay runs; this fragment is passed
                // as the callback for the SMS result.
                SdkContext.getInstance().setPhone(tel);
                WoCfmFragment.this.captchaPresenter.beginPay(WoCfmFragment.this.order, WoCfmFragment.this);
            }
        });
        // The prefill happens before the watcher is attached, so the watcher does not fire for it,
        // and the button is enabled directly here instead.
        String phone = LaunchHistory.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            this.telEdit.setText(phone);
            this.telEdit.setSelection(phone.length());
            this.getCaptchaButton.setEnabled(true);
        }

        if (this.telEdit != null) {
            this.telEdit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (WoCfmFragment.this.getCaptchaButton != null) {
                        // Exactly 11 characters enables the button. Typing a 12th character at the
                        // end puts the cursor at 12, so delete(11, 12) removes it. That edit
                        // re-runs this watcher with length 11, which enables the button again.
                        if (s.length() == 11) {
                            WoCfmFragment.this.getCaptchaButton.setEnabled(true);
                        } else if (s.length() > 11) {
                            int cursor = WoCfmFragment.this.telEdit.getSelectionStart();
                            s.delete(cursor - 1, cursor);
                            Toast.makeText(WoCfmFragment.this.getActivity(), getStringRes("m4399_rec_sms_tel_num_over_length"),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            WoCfmFragment.this.getCaptchaButton.setEnabled(false);
                        }
                    }
                }
            });
        }

        this.confirmButton = (TimedEnabledButton) findView("goto_pay");
        // Confirm stays disabled until the captcha field holds at least one character; the watcher
        // below keeps it in step with that field.
        this.confirmButton.setEnabledNow(false);
        this.captchaEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (WoCfmFragment.this.confirmButton != null) {
                    if (s.length() > 0) {
                        WoCfmFragment.this.confirmButton.setEnabledNow(true);
                    } else {
                        WoCfmFragment.this.confirmButton.setEnabledNow(false);
                    }
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // captchaEdit must be found before setupViews, because initInputViews attaches a
            // watcher to it.
            this.rootView = inflater.inflate(getLayoutId("m4399_rec_page_confirm_sms_captcha"), container, false);
            this.captchaEdit = (EditText) this.findView("edt_captcha");
            this.setupViews();
            return this.rootView;
        }
    }

    @Override
    protected void initData() {
        this.pageId = this.getPage();
        this.payType = PayTypeRegistry.getById(this.pageId);
        this.payProcessor = PayImplRegistry.createPayImpl(this.getActivity(), this.pageId);
        this.captchaPresenter = (CaptchaSmsPay) this.payProcessor;
        this.captchaPresenter.setCaptchaCallback(this);
        this.unit = this.payType.info.unit;
        // Working on a clone means the money and subject overrides below do not change the shared
        // current order.
        this.order = PayOrder.getCurrent().clone();

        // If the fragment has no arguments, getArguments() returns null and the exception is
        // swallowed, so the clone keeps the current order's money and subject.
        try {
            String money = this.getArguments().getString("money");
            this.order.setMoney(money);
            String subject = this.getArguments().getString("subject");
            this.order.setSubject(subject);
        } catch (Exception ignored) {
            ;
        }

    }

    @Override
    protected void setupViews() {
        // initInputViews runs last, after the navigation bar, sum, hotline and instruction are
        // filled in.
        this.initBackText();
        this.setupNavBar();
        this.showSum();
        this.showHotline();
        this.showInstruction();
        this.initInputViews();
    }

    @Override
    protected void submitPay() {
        if (this.captchaPresenter != null) {
            // With no pay parameters from the presenter, only a toast is shown and no validation
            // is attempted.
            if (this.captchaPresenter.getPayParams() == null) {
                ToastUtils.show(this.getActivity(),
                        getStringRes("m4399_rec_sms_worn_get_catcha"));
                return;
            }

            String captchaText = this.captchaEdit.getEditableText().toString();
            this.captchaPresenter.validateCaptcha(captchaText);
            // The dialog is shown after the request is issued; onCaptchaResult dismisses it.
            this.showValidatingProgress();
        }

    }

    @Override
    public void onCaptchaSmsResult(boolean success, String statusText) {
        // The success flag is not checked here: every SMS result disables the get-captcha button
        // and the number field, so the number cannot change before validation.
        ToastUtils.show(this.getActivity(), statusText);
        this.getCaptchaButton.setEnabled(false);
        this.telEdit.setEnabled(false);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

    }

    public void showValidatingProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = FtnnProgressDialog.show(this.getActivity(),
                    getStringRes("m4399_rec_sms_on_validate_captcha"));
        } else {
            this.progressDialog.setMessage(
                    getStringRes("m4399_rec_sms_on_validate_captcha"));
            this.progressDialog.show();
        }

    }

    @Override
    public void onCaptchaResult(boolean success, int statusCode, String statusText) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        ToastUtils.show(this.getActivity(), statusText);
        // Code 5 clears the captcha, and the captcha watcher then disables confirm because the
        // field is empty. Code 6 re-enables confirm for another try. Any other code is passed back
        // to the presenter to go on with the pay flow.
        if (statusCode == 5) {
            this.captchaEdit.setText("");
        } else if (statusCode == 6) {
            ToastUtils.show(this.getActivity(), statusText);
            this.confirmButton.setEnabledNow(true);
            Toast.makeText(this.getActivity(), statusText,
                    Toast.LENGTH_SHORT).show();
        } else {
            this.captchaPresenter.onCaptchaResult(success, statusCode, statusText);
        }

        if (success) {
            // This saved number is what initInputViews reads back to prefill the field.
            LaunchHistory.setPhone(this.telEdit.getEditableText().toString());
        }

    }

    @Override
    public void pushFragment(BaseFragment fragment, int animId) {
        this.navigator.pushResultFragment(fragment, animId);
    }

    @Override
    public void pushResultFragment(BaseFragment fragment, int animId) {
        this.navigator.pushResultFragment(fragment, animId);
    }
}
