/*
 * Shows a small banner as a sub-window pinned to the top end of the activity that DeviceManager
 * reports as current. Callers first run bindContent, which stores the view and fills in its text,
 * optionally ending in a clickable phrase. They then call show, which builds the window parameters
 * from that activity and adds the view. The static isShowing flag is shared by every instance, so
 * show first calls dismiss on this instance when the flag is set; the close button inside the
 * banner also calls dismiss.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.device.DeviceManager;
import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * A banner added to the current activity's window at its top end.
 */
public class BannerWindow {
    /**
     * Static, so any instance sets or reads it; show sets it after addView succeeds, and dismiss
     * clears it only once removal succeeds.
     */
    private static boolean isShowing;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View contentView;

    public BannerWindow() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.windowAnimations = ResourceHelper.getStyleId("m4399AnimBanner");
    }

    /**
     * With an empty link the content is shown as plain text; otherwise the localized remainTime
     * string is appended after a full-width space and made clickable, calling listener. The link
     * value itself is only tested for emptiness, never displayed. Needs contentView, so
     * bindContent sets it first.
     */
    private void setBannerText(String content, String link, View.OnClickListener listener) {
        String remainTime = DeviceManager.getInstance().getContext().getString(ResourceHelper.getStringId("m4399_ope_remain_time_check_detail"));
        TextView textView = (TextView) contentView.findViewById(ResourceHelper.getIdId("m4399_ope_id_banner_content"));
        if (TextUtils.isEmpty(link)) {
            textView.setText(content);
        } else {
            String text = content + "　" + remainTime;
            // A transparent highlight stops a tapped link from painting a background block.
            textView.setHighlightColor(DeviceManager.getInstance().getContext().getResources().getColor(android.R.color.transparent));
            SpannableStringBuilder sb = buildClickableText(text, listener, remainTime);
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(sb);
            // Posting defers the check until after layout, because getLayout and getLineCount are
            // only meaningful once the text has been measured.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    // Move the link to its own line when it would be left almost alone on the last line
                    if (textView.getLineCount() > 1 && textView.getLayout().getLineEnd(textView.getLineCount() - 1) - textView.getLayout().getLineEnd(textView.getLineCount() - 2) < 4) {
                        // Example: line ends at 37 and 40 leave 3 characters on the last line,
                        // under 4, so a newline goes before the link text. getText().toString()
                        // drops the spans, so the span is rebuilt.
                        String text = textView.getText().toString().replace(remainTime, "\n" + remainTime);
                        SpannableStringBuilder sb = buildClickableText(text, listener, remainTime);
                        textView.setText(sb);
                    }
                }
            });
        }
    }

    /**
     * The span covers the last occurrence of linkText. If linkText does not occur in text,
     * lastIndexOf gives -1 and setSpan throws.
     */
    private SpannableStringBuilder buildClickableText(String text, View.OnClickListener listener, String linkText) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The link colour is read from a colour resource each time the span is drawn.
                ds.setColor(DeviceManager.getInstance().getContext().getResources().getColor(ResourceHelper.getColorId("m4399_ope_verify_sms_title_color")));
            }
        }, text.lastIndexOf(linkText), text.lastIndexOf(linkText) + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    /**
     * Bound in show after addView; a tap removes the banner through dismiss.
     */
    private void bindCloseButton() {
        contentView.findViewById(ResourceHelper.getIdId("m4399_ope_id_banner_action_negative")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public BannerWindow show() {
        Activity activity = DeviceManager.getInstance().getActivity();
        if (isShowing) {
            dismiss();
        }
        // Without a live activity only a toast appears; no window is added and isShowing stays as
        // it was.
        if (activity == null || activity.isFinishing()) {
            ToastUtils.show(DeviceManager.getInstance().getContext(), ResourceHelper.getString("m4399_ope_process_killed"));
        } else {
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                // A sub-window carrying the decor view's token is tied to the activity window, and
                // FLAG_NOT_FOCUSABLE leaves key input with the activity.
                layoutParams.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;
                layoutParams.width = activity.getResources().getDimensionPixelSize(ResourceHelper.getIdentifier("m4399_ope_banner_width", "dimen"));
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.token = activity.getWindow().getDecorView().getWindowToken();
                // The same dimension is used for x and y; with END|TOP gravity, x is an offset in
                // from the end edge.
                layoutParams.x = activity.getResources().getDimensionPixelOffset(ResourceHelper.getDimenId("m4399_ope_bind_input_margin_left"));
                layoutParams.y = activity.getResources().getDimensionPixelOffset(ResourceHelper.getDimenId("m4399_ope_bind_input_margin_left"));
                windowManager.addView(contentView, layoutParams);
                isShowing = true;
                bindCloseButton();
            }
        }
        return this;
    }

    public BannerWindow bindContent(View view, String text, String link, View.OnClickListener listener) {
        this.contentView = view;
        setBannerText(text, link, listener);
        return this;
    }

    /**
     * Does nothing if show never obtained a WindowManager. If removal throws, the trace is printed
     * and isShowing stays set.
     */
    public BannerWindow dismiss() {
        if (windowManager != null && contentView != null) {
            try {
                windowManager.removeViewImmediate(contentView);
                isShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }
}
