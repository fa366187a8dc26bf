/*
 * An AlertDialog drawn in the SDK's layout from an AlertParams that AlertBuilder fills. Callers
 * use AlertBuilder as an ordinary AlertDialog.Builder, and its overridden setters write into the
 * params instead of the base builder. create returns the CommonAlertDialog, which in onCreate sets
 * the layout, gives it a white rounded background and binds the message and the two buttons.
 * Settings the builder does not override stay in the base builder and do not reach this dialog.
 */
package cn.m4399.operate.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * The SDK's alert: a message and up to two buttons in the SDK's own layout (params.layout; the
 * default is m4399_ope_common_alert_dialog, subclasses may use another that holds the same views).
 * A button runs its listener only; the listener dismisses the dialog if it should close. A button
 * without a listener dismisses it.
 */
public class CommonAlertDialog extends AlertDialog {

    protected final AlertParams params;

    public CommonAlertDialog(Context context, AlertParams params) {
        super(context, ResourceHelper.getStyleId("m4399DialogStyle"));
        this.params = params;
        // The cancelable flag comes from the params, with true as the default.
        setCancelable(params.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(params.layout);
        // The window is made transparent so only the rounded root shows, with no square edges
        // behind its corners.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // With the default radius of 0 the corners are square.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(params.radius);
        findViewById(ResourceHelper.getIdId("alert_dialog_root")).setBackgroundDrawable(background);

        TextView message = (TextView) findViewById(ResourceHelper.getIdId("alert_dialog_message"));
        message.setText(params.message);
        // An empty or null message hides the view.
        message.setVisibility(TextUtils.isEmpty(params.message) ? View.GONE : View.VISIBLE);

        bindButton((TextView) findViewById(ResourceHelper.getIdId("alert_dialog_positive")),
                params.positiveText, params.positiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton((TextView) findViewById(ResourceHelper.getIdId("alert_dialog_negative")),
                params.negativeText, params.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        // The line between the buttons only when both are there.
        findViewById(ResourceHelper.getIdId("alert_dialog_button_line")).setVisibility(
                TextUtils.isEmpty(params.positiveText) || TextUtils.isEmpty(params.negativeText)
                        ? View.GONE : View.VISIBLE);
    }

    private void bindButton(TextView button, CharSequence text,
                            final DialogInterface.OnClickListener listener, final int which) {
        // A button without text is hidden even if it has a listener, so passing null text removes
        // that button.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener that wants the dialog closed must call dismiss itself.
                if (listener != null) {
                    listener.onClick(CommonAlertDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static class AlertParams {
        public Context context;
        public int layout;
        public CharSequence message;
        public CharSequence positiveText, negativeText;
        public DialogInterface.OnClickListener positiveListener, negativeListener;
        /**
         * Dialogs can be cancelled unless setCancelable(false) is called.
         */
        public boolean cancelable = true;
        public float radius;
    }

    /**
     * An AlertDialog.Builder (callers hold it as one) whose settings go to the SDK's dialog.
     */
    public static class AlertBuilder extends AlertDialog.Builder {
        protected final AlertParams params = new AlertParams();

        public AlertBuilder(Context context) {
            super(context);
            params.context = context;
            // The default layout; a subclass may point params.layout at another layout that has
            // the same view ids before the dialog is built.
            params.layout = ResourceHelper.getLayoutId("m4399_ope_common_alert_dialog");
        }

        @Override
        public AlertBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * @param radius corner radius of the dialog, in pixels
         */
        public AlertBuilder setRadius(float radius) {
            params.radius = radius;
            return this;
        }

        @Override
        public AlertBuilder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        @Override
        public AlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        @Override
        public AlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        /**
         * Protected so a subclass can return its own dialog built from the same params.
         */
        protected CommonAlertDialog build() {
            return new CommonAlertDialog(params.context, params);
        }

        @Override
        public AlertDialog create() {
            // AlertDialog.Builder.show calls create, so showing from the builder also displays
            // this dialog.
            return build();
        }
    }
}
