/*
 * Keeps an angle and applies it only at draw time; measuring and layout stay those of the
 * unrotated text.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text turned by a number of degrees about its centre (the ball's ping
 * value standing along the left or right edge).
 */
public class RotateTextView extends TextView {
    /**
     * Starts at 0, which draws exactly like a plain TextView.
     */
    private int degrees;

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegrees(int degrees) {
        // Redraws only on a real change, so repeated calls with the same angle cost nothing.
        if (this.degrees != degrees) {
            this.degrees = degrees;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore bracket the rotation, so the parent gets its canvas back with the
        // matrix it passed in.
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
