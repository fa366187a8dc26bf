/*
 * Collects a real name and an 18-character ID number, filters both fields as the user types, and
 * hands submission to ConfirmClickListener. onCreate loads the layout, creates the IdCardBinder
 * and then runs initViews, which wires the watchers, the labels from the AuthInfo text provider,
 * the copy-tip views and the cancel path. The two TextWatchers enable submit only while both
 * fields have text and rewrite bad input with themselves detached. Cancelling, by the cancel
 * button or the back key, reaches onCancel, which for account-center dialogs reports the cancel
 * and leaves reopening to UnPerfectCallback and CancelListener through retryDialog.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.auth.AuthInfo;
import cn.m4399.operate.model.auth.AuthStats;
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 实名认证信息填写弹窗：
 * 用户根据提示输入姓名和身份证号，校验通过后提交认证并回调认证结果
 */
public class NameAuthenticationDialog extends Dialog implements DialogInterface.OnCancelListener {
    //认证成功回调
    OperateCenter.NameAuthSuccessListener authListener;
    /**
     * Assigned in initViews, so they are null until onCreate has run; onCancel checks them for
     * null.
     */
    LimitEditText nameEdit, idEdit;
    TextView submitButton;
    /**
     * Stays null when a constructor got a null listener; the submit, copy, cancel and retry
     * handlers all return early in that case.
     */
    Context context;
    /**
     * Keeps the name field to allowed characters and a bounded length; the selection fields hold
     * the cursor range read at the start of afterTextChanged.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Submit is enabled only when the other field also has text; clearing either field
            // disables it.
            if (s == null || TextUtils.isEmpty(s.toString())) {
                submitButton.setEnabled(false);
            } else if (!TextUtils.isEmpty(idEdit.getText().toString())) {
                submitButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = nameEdit.getSelectionStart();
            selectionEnd = nameEdit.getSelectionEnd();
            String nameStr = s.toString();
            // Any character outside Latin letters, CJK ideographs, '|' and the apostrophe triggers
            // a toast, and the rewrite then keeps only the CJK ideographs, so letters go as well.
            // The watcher is detached around replace so the rewrite does not re-enter this method,
            // and the saved cursor is moved to the end.
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", nameStr) && !TextUtils.isEmpty(nameStr)) {
                ToastUtils.show(getContext(),
                        ResourceHelper.getString("m4399_ope_bind_id_real_name_limit"));
                String filtered = StringUtils.removeMatches("[^\\u4E00-\\u9FA5]", nameStr);
                nameEdit.removeTextChangedListener(this);
                s.replace(0, s.length(), filtered.trim());
                nameEdit.addTextChangedListener(this);
                selectionStart = s.length();
                selectionEnd = s.length();
            }
            // Measured on the text as it is after any filtering above.
            int length = StringUtils.getCharLength(s.toString()) - 30;
            // The excess over 30, as measured by StringUtils.getCharLength, is halved and rounded
            // up to give the number of characters removed just before the cursor: an excess of 3
            // gives delIndex 2, so with the cursor at 16 the range 14 to 16 is deleted. A start
            // beyond the text length is clamped to the length.
            if (length > 0) {
                int delIndex = (length % 2 == 0) ? length / 2 : (length / 2) + 1;
                int useIndex = selectionStart - delIndex;
                int tempLength = s.length();
                s.delete(useIndex <= tempLength ? useIndex : tempLength, selectionEnd);
                // setText runs the watchers again on the shortened text; the cursor then goes to
                // the end of the trimmed text.
                nameEdit.setText(s);
                String realname = s.toString().trim();
                nameEdit.setSelection(realname.length());
                ToastUtils.show(getContext(),
                        ResourceHelper.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };
    /**
     * Keeps the ID field to digits with a checked final character and at most 18 characters.
     */
    private TextWatcher idWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null || TextUtils.isEmpty(s.toString())) {
                submitButton.setEnabled(false);
            } else if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                submitButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = idEdit.getSelectionStart();
            selectionEnd = idEdit.getSelectionEnd();
            boolean rewritten = false;
            if (!TextUtils.isEmpty(s.toString())) {
                // checkIdInput may rewrite s; when it does the saved cursor no longer fits, so it
                // is moved to the end before the length cut below.
                rewritten = checkIdInput(s);
            }
            if (rewritten) {
                selectionStart = s.length();
                selectionEnd = s.length();
            }
            // Characters beyond 18 are cut just before the cursor: with 20 characters and the
            // cursor at the end, an excess of 2 deletes positions 18 to 20.
            int length = s.length() - 18;
            if (length > 0) {
                int useIndex = selectionStart - length;
                int tempLength = s.length();
                s.delete(useIndex <= tempLength ? useIndex : tempLength, selectionEnd);
                idEdit.setText(s);
                idEdit.setSelection(s.length());
                ToastUtils.show(getContext(),
                        ResourceHelper.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };
    /**
     * Only account-center dialogs run the cancel report in onCancel, and ConfirmClickListener
     * passes authListener to its under-age report only in that case.
     */
    boolean fromAccountCenter;
    /**
     * Prefill values, set only by the second constructor and written into the fields by
     * fillInitialInput.
     */
    private String realName, idNumber;
    /**
     * Supplies every label, hint, button text and copy-tip string read in initViews and initTexts.
     */
    AuthInfo textProvider;

    /**
     * Set by CancelListener to the reopened copy of this dialog; while that copy is showing, a
     * further cancel of the tip dialog opens no other.
     */
    NameAuthenticationDialog retryDialog;

    //实名认证弹窗持有绑定操作对象的引用
    IdCardBinder accountPresenter;
    //点击确定按钮监听器
    private View.OnClickListener submitClickListener = new ConfirmClickListener(this);

    /**
     * Entry point without prefill. A null listener returns before any field is set, leaving
     * context, authListener and textProvider null.
     */
    public NameAuthenticationDialog(Context context, boolean fromAccountCenter, OperateCenter.NameAuthSuccessListener listener, AuthInfo textProvider) {
        super(context, ResourceHelper.getStyle("m4399NameAuthDialogTheme"));
        if (listener == null) return;
        authListener = listener;
        this.context = context;
        this.fromAccountCenter = fromAccountCenter;
        this.textProvider = textProvider;
    }


    /**
     * Used by CancelListener to reopen the dialog with the text typed before cancelling; the same
     * null-listener rule applies.
     */
    NameAuthenticationDialog(Context context, boolean fromAccountCenter, OperateCenter.NameAuthSuccessListener listener,
                             String realName, String idNumber, AuthInfo textProvider) {
        super(context, ResourceHelper.getStyle("m4399NameAuthDialogTheme"));
        if (listener == null) return;
        authListener = listener;
        this.context = context;
        this.realName = realName;
        this.idNumber = idNumber;
        this.textProvider = textProvider;
        this.fromAccountCenter = fromAccountCenter;
    }

    private void initViews() {
        AlignTextView title = findViewById(ResourceHelper.getId("id_bind_tip_title"));
        AlignTextView tipContent = findViewById(ResourceHelper.getId("id_bind_tip_text"));
        tipContent.setLeftPadding(12.0F);
        tipContent.setRightPadding(12.0F);
        //头部 & 下部 文本
        styleTextView(tipContent, ResourceHelper.getColor("m4399_ope_coupon_des"), 3, 14, textProvider.getTipText());
        styleTextView(title, ResourceHelper.getColor("m4399_ope_bind_title_black"), 6, 16, textProvider.getTitle());

        nameEdit = findViewById(ResourceHelper.getId("id_bind_realname"));
        idEdit = findViewById(ResourceHelper.getId("id_bind_identify"));
        nameEdit.setLimitType(1);
        idEdit.setLimitType(2);
        nameEdit.addTextChangedListener(nameWatcher);
        idEdit.addTextChangedListener(idWatcher);
        //更改文字
        if (DeviceManager.getInstance().getUserInfo().useAlternateText()) {
            nameEdit.setHint(textProvider.getNameInput().getAlternateText());
            idEdit.setHint(textProvider.getIdInput().getAlternateText());
        } else {
            nameEdit.setHint(textProvider.getNameInput().getText());
            idEdit.setHint(textProvider.getIdInput().getText());
        }

        // Submit starts disabled and is looked up before initTexts, which sets its label.
        submitButton = findViewById(ResourceHelper.getId("id_bind_submit"));
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitClickListener);
        initTexts();
        bindCancelButton();

        // fillInitialInput runs after the watchers are attached, so prefilled text goes through
        // the same filtering and enables submit when both values are present.
        scrollToBottom();
        fillInitialInput();

        // Routes the cancel button, the back key and any other cancel into onCancel below.
        setOnCancelListener(this);
    }

    private void styleTextView(AlignTextView view, int colorRes, int lineSpace, int fontSize, String content) {
        view.setFontColor(DeviceManager.getInstance().getContext().getResources().getColor(colorRes));
        view.setLineSpace(lineSpace);
        view.setFontSize(fontSize);
        view.setContent(content);
    }

    private void fillInitialInput() {
        if (!TextUtils.isEmpty(realName)) {
            nameEdit.setText(realName);
            nameEdit.setSelection(nameEdit.getText() != null ? nameEdit.getText().toString().length() : 0);
        }
        if (!TextUtils.isEmpty(idNumber)) {
            idEdit.setText(idNumber);
            idEdit.setSelection(idEdit.getText() != null ? idEdit.getText().toString().length() : 0);
        }
    }

    private void scrollToBottom() {
        final ScrollView scrollView = findViewById(ResourceHelper.getId("m4399_ope_id_scroll_tip_text"));
        // Posted so the scroll runs after layout, once the content height is known.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void bindCancelButton() {
        findViewById(ResourceHelper.getId("id_bind_cancel"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });
    }

    @SuppressLint("SetTextI18n")
    private void initTexts() {
        final String text = textProvider.getCopyTip().getText();
        final String nameCopy = textProvider.getCopyTip().getCopyText();
        final String idPart = textProvider.getCopyTip().getHighlightText();
        TextView realName = findViewById(ResourceHelper.getId("m4399_ioe_id_tv_bind_realname"));
        TextView idNumber = findViewById(ResourceHelper.getId("m4399_ioe_id_tv_bind_id"));
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        // In portrait the name label gets two ideographic spaces appended; in landscape it is used
        // as is.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            //竖屏
            realName.setText(textProvider.getNameLabel() + "\u3000\u3000");
        } else {
            realName.setText(textProvider.getNameLabel());
        }
        idNumber.setText(textProvider.getIdLabel());
        submitButton.setText(textProvider.getSubmitButton().getText());
        //取消
        ((TextView) findViewById(ResourceHelper.getId("id_bind_cancel"))).setText(textProvider.getCancelButton().getText());
        //头部提示修改
        final TextView nameView = findViewById(ResourceHelper.getId("m4399_ope_id_tv_name"));
        final TextView idView = findViewById(ResourceHelper.getId("m4399_ope_id_tv_identity"));
        // With alternate text, idView is hidden and the alternate tip is shown at first;
        // bindCopyFields replaces this the first time either field gains or loses focus. Otherwise
        // the copy tip is bound at once.
        if (DeviceManager.getInstance().getUserInfo().useAlternateText()) {
            TextView idTipView;
            idView.setVisibility(View.GONE);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                //竖屏
                idTipView = findViewById(ResourceHelper.getId("m4399_ope_id_tv_identity_tip"));
                idTipView.setText(textProvider.getCopyTip().getAlternateText());
                idTipView.setVisibility(TextUtils.isEmpty(textProvider.getCopyTip().getAlternateText()) ? View.GONE : View.VISIBLE);
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setText(textProvider.getCopyTip().getAlternateText());
                nameView.setVisibility(TextUtils.isEmpty(textProvider.getCopyTip().getAlternateText()) ? View.GONE : View.VISIBLE);
            }
            nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    idView.setVisibility(TextUtils.isEmpty(text) || TextUtils.isEmpty(nameCopy) ? View.GONE : View.VISIBLE);
                    bindCopyFields(text, nameCopy, idPart, nameView, idView);
                }
            });

            idEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    idView.setVisibility(TextUtils.isEmpty(text) || TextUtils.isEmpty(nameCopy) ? View.GONE : View.VISIBLE);
                    bindCopyFields(text, nameCopy, idPart, nameView, idView);
                }
            });

        } else {
            bindCopyFields(text, nameCopy, idPart, nameView, idView);
        }
    }

    /**
     * Splits the copy-tip text around its two copyable parts. Portrait: idTipView gets the text
     * before idPart and nameView the span from idPart up to nameCopy, so text "AB12CD" with idPart
     * "12" and nameCopy "CD" shows "AB" and "12". Landscape: nameView gets the text with nameCopy
     * removed, "AB12". idView always shows nameCopy. The substrings need idPart to occur in text
     * before nameCopy.
     */
    private void bindCopyFields(final String text, final String nameCopy, final String idPart, final TextView nameView, final TextView idView) {
        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            //竖屏
            TextView idTipView = findViewById(ResourceHelper.getId("m4399_ope_id_tv_identity_tip"));
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(idPart)) {
                idTipView.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
            } else {
                idTipView.setVisibility(View.VISIBLE);
                idTipView.setText(text.substring(0, text.indexOf(idPart)));
                nameView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(nameCopy)) {
                    nameView.setText(text.substring(text.indexOf(idPart), text.indexOf(nameCopy)));
                }
            }
        } else {
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(nameCopy)) {
                nameView.setVisibility(View.GONE);
                idView.setVisibility(View.GONE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                idView.setVisibility(View.VISIBLE);
                nameView.setText(text.replace(nameCopy, ""));
            }
        }
        // Tapping nameView rebuilds the same shown string, highlights idPart inside it for a
        // second and copies idPart to the clipboard; all three strings must be non-empty.
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context == null) {
                    return;
                }
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(idPart) || TextUtils.isEmpty(nameCopy)) {
                    return;
                }
                String highLightText;
                int start;
                int end;
                // 竖屏
                int orientation = OperateCenter.getInstance().getConfig().getOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    highLightText = text.substring(text.indexOf(idPart), text.indexOf(nameCopy));
                    start = highLightText.indexOf(idPart);
                    end = start + idPart.length();
                } else {
                    highLightText = text.replace(nameCopy, "");
                    start = highLightText.indexOf(idPart);
                    end = start + idPart.length();
                }
                highlightText(nameView, highLightText, start, end);
                DeviceHelper.copy(context, idPart);
                ToastUtils.show(context, ResourceHelper.getString("m4399_ope_copy_success"));
            }
        });
        idView.setText(nameCopy);
        // Tapping idView highlights nameCopy as a whole and copies it.
        idView.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              if (context == null) {
                                  return;
                              }
                              if (TextUtils.isEmpty(text) || TextUtils.isEmpty(idPart) || TextUtils.isEmpty(nameCopy)) {
                                  return;
                              }
                              highlightText(idView, nameCopy, 0, nameCopy.length());
                              DeviceHelper.copy(context, nameCopy);
                              ToastUtils.show(context, ResourceHelper.getString("m4399_ope_copy_success"));
                          }
                      }
        );
    }

    /**
     * Shows content with a background highlight over start to end, then after 1000 ms sets the
     * plain content again, which removes the highlight.
     */
    private void highlightText(final TextView view, final String content, int start, int end) {
        SpannableStringBuilder nameStyle = new SpannableStringBuilder(content);
        BackgroundColorSpan highlightSpan = new BackgroundColorSpan(DeviceManager.getInstance().getContext().getResources().getColor
                (ResourceHelper.getColor("m4399_rec_color_blue_c4e4fd")));
        nameStyle.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(nameStyle);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setText(content);
            }
        }, 1000L);
    }

    /**
     * Returns true when s was rewritten. Up to 17 characters must all be digits; at exactly 18 the
     * first 17 must be digits and the last is checked against the class [0-9|X]; more than 18
     * always rewrites. The rewrite keeps only digits, so a final X goes too, and the watcher is
     * detached around replace to avoid re-entering afterTextChanged.
     */
    private boolean checkIdInput(Editable s) {
        boolean needReset = false;
        if (s.length() > 0 && s.length() <= 17) {
            if (!StringUtils.matches("[0-9]+", s.toString())) {
                ToastUtils.show(getContext(),
                        ResourceHelper.getString("m4399_ope_bind_id_card_limit"));
                needReset = true;
            }
        } else if (s.length() == 18) {
            if (!StringUtils.matches("[0-9]+", s.toString().substring(0, 17))) {
                ToastUtils.show(getContext(),
                        ResourceHelper.getString("m4399_ope_bind_id_card_limit"));
                needReset = true;
            } else if (!StringUtils.matches("[0-9|X]", s.toString().substring(17, 18))) {
                ToastUtils.show(getContext(),
                        ResourceHelper.getString("m4399_ope_bind_id_card_last"));
                needReset = true;
            }
        } else if (s.length() > 18) {
            needReset = true;
        }
        if (needReset) {
            String idStr = StringUtils.removeMatches("[^\\d]", s.toString());
            idEdit.removeTextChangedListener(idWatcher);
            s.replace(0, s.length(), idStr.trim());
            idEdit.addTextChangedListener(idWatcher);
        }
        return needReset;
    }

    /**
     * Reads the birth year from characters 6 to 10 and month and day from 10 to 14, adds 18 to the
     * year and parses the result as yyyyMMdd. Adult means now is after midnight of that day, so on
     * the 18th birthday itself the result is already true. Called only once the 18-character
     * checks have passed.
     */
    boolean isAdult(String idNumber) throws ParseException {
        boolean isAdult = false;
        int year = Integer.parseInt(idNumber.substring(6, 10));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date birthday = dateFormat.parse((year + 18) + idNumber.substring(10, 14));
        Date today = new Date();
        if (today.after(birthday)) {
            isAdult = true;
        }
        return isAdult;
    }

    /**
     * Accepts either an 18-character form, with a century of 18, 19 or 20 and a last character
     * that is a digit, X or x, or a 15-digit form. Only the 18-character form gets the
     * check-character test; a 15-digit match is returned as is.
     */
    final boolean isValidIdCard(final String idStr) {
        if (idStr == null || "".equals(idStr))
            return false;
        boolean matchesPattern = idStr.matches("(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)");
        if (matchesPattern && idStr.length() == 18) {
            // 验证码检验
            try {
                char[] charArray = idStr.toCharArray();
                int[] idCardWi = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                String[] idCardY = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int idCardWiSum = 0; // 用来保存前17位各自乘以加权因子后的总和
                // Each of the first 17 digits is multiplied by its weight in idCardWi; the sum
                // modulo 11 indexes idCardY, whose entry must equal the last character ignoring
                // case. A remainder of 2, for example, requires a final X.
                for (int i = 0; i < idCardWi.length; i++) {
                    idCardWiSum += Integer.parseInt(String.valueOf(charArray[i])) * idCardWi[i];
                }
                int idCardMod = idCardWiSum % 11;
                String idCardLast = String.valueOf(charArray[17]); // 获取到idCard的末位（验证码）
                if (idCardY[idCardMod].toUpperCase().equals(idCardLast.toUpperCase())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return matchesPattern;
    }

    // 调整布局大小
    private void adjustWindowSize() {
        // The width comes from a dimension resource chosen by the configured orientation and the
        // height wraps content; without a window nothing changes.
        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                // 竖屏
                params.width = DeviceManager.getInstance().getContext().getResources().getDimensionPixelSize(ResourceHelper.getIdentifier("m4399_ope_dialog_width_304", "dimen"));
            } else {
                // 横屏
                params.width = DeviceManager.getInstance().getContext().getResources().getDimensionPixelSize(ResourceHelper.getIdentifier("m4399_ope_dialog_width_560", "dimen"));
            }
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The width and height are set again on every focus change.
        adjustWindowSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not cancel it, so cancelling goes through the cancel
        // button or the back key, both of which end in onCancel.
        setCanceledOnTouchOutside(false);
        setContentView(ResourceHelper.getLayout("m4399_ope_name_authentication"));
        // Created before initViews; ConfirmClickListener and UnderAgeCallback read it through this
        // field.
        accountPresenter = new IdCardBinder();
        initViews();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        //屏蔽返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the down and the up event of back are consumed, and cancel runs only on up, so
            // one press cancels once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // 关闭返回不完善
    @Override
    public void onCancel(DialogInterface dialog) {
        // Dialogs not opened from the account center, or whose views were never created, stop
        // here.
        if (!fromAccountCenter || context == null || nameEdit == null || nameEdit.getText() == null || idEdit == null || idEdit.getText() == null)
            return;
        dismiss();
        // The typed text is read after dismiss and handed to UnPerfectCallback, whose tip dialog
        // can reopen a prefilled dialog through CancelListener.
        String realName = nameEdit.getText().toString();
        String idNumber = idEdit.getText().toString();
        AuthStats.report("sdk_smrz_window_cancle", authListener, new UnPerfectCallback(this, realName, idNumber));
    }
}
