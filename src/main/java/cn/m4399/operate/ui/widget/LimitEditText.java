/*
 * Wraps the EditText's input connection so each piece of text the keyboard composes or commits is
 * checked before it reaches the field. Rejected text is dropped and a toast says why. Limit type 1
 * accepts only name characters, and type 2 builds an ID number of 17 digits plus a final digit or
 * X.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Description: Limits the chars to be input into the EditText: a real name or an ID card
 * number, depending on the limit type.
 */
public class LimitEditText extends EditText {
    /**
     * 1 selects the name rule and 2 the ID rule; any other value accepts everything.
     */
    private int limitType = 1;

    public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection con = super.onCreateInputConnection(outAttrs);
        // A null connection from the base class is passed through unwrapped.
        return con == null ? null : new LimitInputConnection(con, true);
    }

    private class LimitInputConnection extends InputConnectionWrapper {
        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // When checkInput flags the text, the wrapper returns false without forwarding, so the
            // text never reaches the field.
            return !checkInput(text) && super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return !checkInput(text) && super.commitText(text, newCursorPosition);
        }
    }

    /**
     * Check whether the input is invalid.
     *
     * @param input The input text.
     * @return True if the input is invalid.
     */
    private boolean checkInput(CharSequence input) {
        // Real name: letters, Chinese characters, '|' and apostrophes only.
        if (limitType == 1) {
            // Only the new chunk is checked, not the whole field, and empty input passes.
            if (!TextUtils.isEmpty(input.toString()) && !StringUtils.matches(
                    "^[A-Za-z\\u4e00-\\u9fa5|']+$", input.toString())) {
                ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_real_name_limit"));
                return true;
            }
        } else if (limitType == 2) {
            // The chunk is appended to the current text regardless of cursor position, so the
            // check sees the field as if the input were typed at the end.
            String newInput = getText().toString() + input;
            if (newInput.length() > 0 && newInput.length() <= 17) {
                return checkIdDigits(newInput);
            } else if (newInput.length() == 18) {
                boolean error = checkIdDigits(newInput.substring(0, 17));
                if (!error) {
                    if (!StringUtils.matches("[0-9X]", newInput.substring(17, 18))) { // Check id's
                        // last char.
                        ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_card_last"));
                        error = true;
                    }
                }
                return error;
            } else if (newInput.length() > 18) {
                boolean error = checkIdDigits(newInput.substring(0, 17));
                if (!error) {
                    if (!StringUtils.matches("[0-9X]", newInput.substring(17, 18))) {
                        ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_card_last"));
                        return true;
                    }
                    ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_card_max"));
                    return true;
                }
                return error;
            }
        }
        return false;
    }

    /**
     * Returns true and shows the digits toast when the text fails the digit pattern.
     */
    private boolean checkIdDigits(String newInput) {
        if (!StringUtils.matches("[0-9]+", newInput)) {
            ToastUtils.show(getContext(), ResourceHelper.getString("m4399_ope_bind_id_card_limit"));
            return true;
        } else {
            return false;
        }
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }
}
