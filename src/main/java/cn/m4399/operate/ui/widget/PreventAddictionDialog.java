/*
 * Non-cancelable dialog whose texts, buttons and handlers come from a PreventAddictionBuilder
 * passed to the constructor. onCreate picks one of two layouts depending on whether subContent is
 * set. setupViews then fills the title, content, detail row and the two bottom buttons, showing
 * each only when its text is non-empty. onWindowFocusChanged resizes the window on every focus
 * change, choosing a width from the same subContent test and the configured screen orientation.
 * Touch events the dialog receives are passed to an optional TouchListener before the default
 * handling.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.device.DeviceManager;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class PreventAddictionDialog extends Dialog {

    /**
     * Read field by field in setupViews, resizeWindow, onCreate and onTouchEvent; the builder is a
     * nested class, so its private fields are reachable here.
     */
    private PreventAddictionBuilder config;

    public PreventAddictionDialog(Context context, PreventAddictionBuilder config) {
        // Uses the dialog theme looked up by name; the other constructor takes an explicit theme
        // id instead.
        super(context, ResourceHelper.getStyleId("m4399PreventAddictionDialogTheme"));
        this.config = config;
    }

    public PreventAddictionDialog(Context context, int themeResId, PreventAddictionBuilder config) {
        super(context, themeResId);
        this.config = config;
    }

    /**
     * Must run after setContentView, since every lookup here searches the layout chosen in
     * onCreate.
     */
    private void setupViews() {
        {
            // 标题
            final AlignTextView tvTitle = (AlignTextView) findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_title_content"));
            // Style is applied whether or not a title is set, but the view is made visible only
            // for a non-empty title, so otherwise the layout's own visibility applies.
            applyTextStyle(tvTitle, ResourceHelper.getColorId("m4399_ope_bind_label_gray"), 4, 14);
            if (!TextUtils.isEmpty(config.title)) {
                tvTitle.setContent(config.title);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }

        {
            // 内容
            final AlignTextView tvContent = (AlignTextView) findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_sub_content"));
            tvContent.setParagraphSpacing(8);
            tvContent.setLineSpacing(8);
            applyTextStyle(tvContent, ResourceHelper.getColorId("m4399_ope_bind_label_gray_888888"), 3, 12);
            if (!TextUtils.isEmpty(config.subContent)) {
                tvContent.setContent(config.subContent);
                tvContent.setVisibility(View.VISIBLE);
            }
        }

        {
            // 详细信息
            final TextView tvDetail = (TextView) findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_detail"));
            // The text goes into the TextView, but visibility is switched on the enclosing detail
            // row, which is also the click target in bindDetailClick.
            if (!TextUtils.isEmpty(config.detail)) {
                tvDetail.setText(config.detail);
                findViewById(ResourceHelper.getIdId("m4399_ope_id_ll_detail")).setVisibility(View.VISIBLE);
            }
        }

        {
            // 底栏的动作
            final TextView tvNegative = (TextView) findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_negative"));
            setHtmlText(tvNegative, config.negativeText);

            final TextView tvPositive = (TextView) findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_positive"));
            setHtmlText(tvPositive, config.positiveText);

            final View lineView = findViewById(ResourceHelper.getIdId("m4399_ope_id_view_line"));
            // The divider shows only when both buttons have text; for example, an empty
            // negativeText with positiveText set gives no line and a single button.
            lineView.setVisibility(TextUtils.isEmpty(config.negativeText) || TextUtils.isEmpty(config.positiveText) ? View.GONE : View.VISIBLE);

            // With either text missing, both buttons get the bottom-radius background, so
            // whichever one is visible uses the single-button shape; with both present they get
            // the left and right pieces.
            tvNegative.setBackgroundResource(TextUtils.isEmpty(config.negativeText) || TextUtils.isEmpty(config.positiveText) ?
                    ResourceHelper.getDrawableId("m4399_ope_dialog_btn_bg_bottom_radius") :
                    ResourceHelper.getDrawableId("m4399_ope_dialog_btn_bg_left"));

            tvPositive.setBackgroundResource(TextUtils.isEmpty(config.negativeText) || TextUtils.isEmpty(config.positiveText) ?
                    ResourceHelper.getDrawableId("m4399_ope_dialog_btn_bg_bottom_radius") :
                    ResourceHelper.getDrawableId("m4399_ope_dialog_btn_bg_right"));

            // A null listener leaves that view without a click handler. Nothing in this class
            // dismisses the dialog, so closing it is left to the supplied listeners.
            bindNegativeClick(config.negativeClick);
            bindPositiveClick(config.positiveClick);
        }

        bindDetailClick(config.detailClick);
    }

    private void applyTextStyle(@NonNull AlignTextView textView, int color, int widthEms, int textSize) {
        // The color is resolved through the DeviceManager context's resources, not through the
        // dialog's own context.
        textView.setColor(DeviceManager.getInstance().getContext().getResources().getColor(color));
        textView.setWidthEms(widthEms);
        textView.setFontSize(textSize);
    }

    @SuppressWarnings("deprecation")
    private void setHtmlText(@NonNull TextView textView, String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(Html.fromHtml(text));
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void bindDetailClick(View.OnClickListener listener) {
        if (listener != null) {
            findViewById(ResourceHelper.getIdId("m4399_ope_id_ll_detail")).setOnClickListener(listener);
        }
    }

    private void bindNegativeClick(View.OnClickListener listener) {
        if (listener != null) {
            findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_negative")).setOnClickListener(listener);
        }
    }

    private void bindPositiveClick(View.OnClickListener listener) {
        if (listener != null) {
            findViewById(ResourceHelper.getIdId("m4399_ope_id_tv_positive")).setOnClickListener(listener);
        }
    }

    /**
     * With subContent set, portrait or sensor-portrait orientation gives the
     * m4399_ope_dialog_width_304 dimen and any other orientation gives the
     * m4399_ope_dialog_width_403 dimen. Without subContent, the
     * m4399_ope_verify_dialog_width_dimen dimen is used. Height always wraps content.
     */
    private void resizeWindow() {
        // If the dialog has no window, nothing is resized.
        if (PreventAddictionDialog.this.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = PreventAddictionDialog.this.getWindow().getAttributes();
            if (!TextUtils.isEmpty(config.subContent)) {
                if (OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                        OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    lp.width = DeviceManager.getInstance().getContext().getResources().getDimensionPixelSize(ResourceHelper.getIdentifier("m4399_ope_dialog_width_304", "dimen"));
                } else {
                    lp.width = DeviceManager.getInstance().getContext().getResources().getDimensionPixelSize(ResourceHelper.getIdentifier("m4399_ope_dialog_width_403", "dimen"));
                }
            } else {
                lp.width = DeviceManager.getInstance().getContext().getResources().getDimensionPixelSize(ResourceHelper.getIdentifier("m4399_ope_verify_dialog_width_dimen", "dimen"));
            }
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Writing the params back with setAttributes is what applies the new width and height
            // to the window.
            PreventAddictionDialog.this.getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog does not close on a back press or on a touch outside it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // An empty subContent selects the alternate layout; the same test drives the width in
        // resizeWindow.
        if (!TextUtils.isEmpty(config.subContent)) {
            setContentView(ResourceHelper.getLayoutId("m4399_ope_dialog_prevent_addiction"));
        } else {
            setContentView(ResourceHelper.getLayoutId("m4399_ope_dialog_prevent_addiction_rec"));
        }

        setupViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, so the size is reapplied each time focus changes.
        resizeWindow();
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The listener only observes the event; the return value still comes from the default
        // Dialog handling.
        if (config.touchListener != null) {
            config.touchListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives each touch event that reaches the dialog's onTouchEvent.
     */
    public interface TouchListener {
        void onTouch(MotionEvent e);
    }

    /**
     * Chained setters each return the same builder. Unset fields stay null, which setupViews
     * treats as hidden for texts and as no handler for listeners.
     */
    public static final class PreventAddictionBuilder {

        private String title;
        private String subContent, detail;
        private String  negativeText, positiveText;
        private TouchListener touchListener;
        private View.OnClickListener negativeClick, positiveClick, detailClick;

        public PreventAddictionBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PreventAddictionBuilder setSubContent(String subContent) {
            this.subContent = subContent;
            return this;
        }

        public PreventAddictionBuilder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public PreventAddictionBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public PreventAddictionBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public PreventAddictionBuilder setPositiveClick(View.OnClickListener positiveClick) {
            this.positiveClick = positiveClick;
            return this;
        }

        public PreventAddictionBuilder setNegativeClick(View.OnClickListener negativeClick) {
            this.negativeClick = negativeClick;
            return this;
        }

        public PreventAddictionBuilder setDetailClick(View.OnClickListener detailClick) {
            this.detailClick = detailClick;
            return this;
        }

        public PreventAddictionBuilder setTouchListener(TouchListener touchListener) {
            this.touchListener = touchListener;
            return this;
        }
    }
}
