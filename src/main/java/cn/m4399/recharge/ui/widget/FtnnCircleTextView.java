/*
 * A TextView that scrolls its text as an endless marquee even without real focus. Every
 * constructor calls initMarquee. isFocused always returns true, and focus-loss callbacks are not
 * passed to TextView, so the marquee keeps running when focus moves elsewhere.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 只有获得焦点的 TextView 才可以启动 Marquee 跑马灯
 */
public class FtnnCircleTextView extends TextView {
    public FtnnCircleTextView(Context context) {
        super(context);

        initMarquee();
    }

    public FtnnCircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initMarquee();
    }

    public FtnnCircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initMarquee();
    }

    private void initMarquee() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 makes the marquee repeat without limit.
        setMarqueeRepeatLimit(-1);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is swallowed, so TextView is never told to stop
        // the marquee.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * TextView animates a marquee only while the view counts as focused, so this keeps it running.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
