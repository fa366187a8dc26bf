/*
 * Draws text justified line by line while the TextView still measures it and breaks it into lines.
 * The content goes in through setContent; when paragraph spacing is set and the text has more than
 * one line, applyContent wraps it in a span that enlarges the height of paragraph-ending lines.
 * onDraw then walks the layout's lines itself. A line that ends a paragraph, or has fewer than two
 * characters, is drawn whole at the gravity; any other line goes to drawJustified, which spreads
 * its characters across the width.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * A TextView for Chinese paragraphs: each line that a paragraph wraps is justified by spreading
 * its characters to both edges; the last line of a paragraph keeps the gravity (start by default).
 * Lines are broken by the TextView's own layout, so measuring is the TextView's.
 */
public class AlignTextView extends TextView {
    /**
     * Kept apart from the displayed text so that changing the paragraph spacing can rebuild the
     * span from it.
     */
    private String content = "";
    // Extra pixels after each paragraph (a line ending with '\n').
    private int paragraphSpacing;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
        applyContent();
    }

    public void setFontColor(int color) {
        setTextColor(color);
    }

    public void setColor(int color) {
        setFontColor(color);
    }

    /**
     * @param size text size in sp
     */
    public void setFontSize(int size) {
        // Sizes are taken in sp, so the text follows the user's font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSizeSp(int size) {
        setFontSize(size);
    }

    /**
     * @param space extra space between lines, in dp
     */
    public void setLineSpace(float space) {
        // The dp value is added to each line's height; the multiplier stays 1.
        setLineSpacing(ResourceHelper.dpToPx(space), 1.0f);
    }

    public void setLineSpacing(int space) {
        setLineSpace(space);
    }

    /**
     * @param spacing extra space after each paragraph, in dp
     */
    public void setParagraphSpacing(int spacing) {
        // Changing the spacing rebuilds the span, so it can be set before or after the content.
        paragraphSpacing = ResourceHelper.dpToPx(spacing);
        applyContent();
    }

    public void setLeftPadding(float padding) {
        setPadding(ResourceHelper.dpToPx(padding), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setRightPadding(float padding) {
        setPadding(getPaddingLeft(), getPaddingTop(), ResourceHelper.dpToPx(padding), getPaddingBottom());
    }

    /**
     * The view is at least this many ems wide.
     */
    public void setWidthEms(int ems) {
        setMinEms(ems);
    }

    private void applyContent() {
        // Without spacing, or without a '\n', there is no paragraph end to widen, so plain text is
        // used.
        if (paragraphSpacing <= 0 || content.indexOf('\n') < 0) {
            setText(content);
            return;
        }
        SpannableString text = new SpannableString(content);
        // One span covers the whole text; ParagraphGap decides line by line whether to add the
        // gap.
        text.setSpan(new ParagraphGap(paragraphSpacing), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Before the first layout there are no lines to walk, so the TextView draws as usual.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        // super.onDraw is not called below, so the paint's color and state are set here by hand.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        CharSequence text = layout.getText();
        int left = getCompoundPaddingLeft();
        int top = getExtendedPaddingTop();
        // The drawable width lies inside the compound paddings; justified lines are stretched to
        // fill it exactly.
        float width = getWidth() - left - getCompoundPaddingRight();
        int horizontal = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            // A line ends a paragraph when it is the last line or its last character is '\n'.
            boolean paragraphEnd = end >= text.length() || text.charAt(end - 1) == '\n';
            String line = text.subSequence(start, end).toString();
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }
            float baseline = top + layout.getLineBaseline(i);
            // A single character has no gap to widen, since drawJustified divides by length - 1.
            if (paragraphEnd || line.length() < 2) {
                float lineWidth = paint.measureText(line);
                float x = left;
                // Only center and right are handled; every other horizontal gravity draws from the
                // left edge.
                if (horizontal == Gravity.CENTER_HORIZONTAL) {
                    x += (width - lineWidth) / 2;
                } else if (horizontal == Gravity.RIGHT) {
                    x += width - lineWidth;
                }
                canvas.drawText(line, x, baseline, paint);
            } else {
                drawJustified(canvas, line, left, baseline, width, paint);
            }
        }
    }

    private void drawJustified(Canvas canvas, String line, float left, float baseline, float width, Paint paint) {
        float textWidth = paint.measureText(line);
        // The free width is shared among the gaps between characters: for a width of 300 px, a
        // text width of 280 px and 11 characters, each of the 10 gaps gets 2 px.
        float gap = (width - textWidth) / (line.length() - 1);
        float x = left;
        for (int i = 0; i < line.length(); i++) {
            String c = String.valueOf(line.charAt(i));
            canvas.drawText(c, x, baseline, paint);
            // Each character advances by its own width plus the gap, so the last one ends near the
            // right edge.
            x += paint.measureText(c) + gap;
        }
    }

    /**
     * Adds the paragraph spacing below each line that ends a paragraph (except the last line).
     */
    private static class ParagraphGap implements LineHeightSpan {
        private final int gap;

        ParagraphGap(int gap) {
            this.gap = gap;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, FontMetricsInt fm) {
            // The last line (end equal to the length) gets no gap, so no extra space is left below
            // the text.
            if (end > 0 && end < text.length() && text.charAt(end - 1) == '\n') {
                fm.descent += gap;
                fm.bottom += gap;
            }
        }
    }
}
