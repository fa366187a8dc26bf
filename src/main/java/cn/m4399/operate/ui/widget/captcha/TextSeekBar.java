/*
 * Draws a horizontal captcha slider and turns drags on its thumb into progress values for an
 * OnSeekListener. The slider has a track with round end caps, a filled progress segment, a centred
 * tip text and a bitmap thumb with a blurred shadow. The thumb position is kept as a pixel offset,
 * and setMax derives a scale that maps that offset to progress and back. Touch handling sets the
 * offset directly. animateToProgress instead runs a ValueAnimator that shows the fail image and
 * error colour until it ends. All geometry comes from the view's own layout width and height,
 * which the constructor reads once.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.recharge.utils.common.ResourceHelper;

/**
 * Captcha slider with a tip text.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TextSeekBar extends View {

    private final int blurRadius; // The shadow radius of the thumb.
    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Bitmap thumbNormal;
    private Bitmap thumbShadow; // The shadow image of the thumb.
    private Bitmap thumbStart;
    private Bitmap thumbFail;
    private String tipText;

    private int colorProgress;
    private int colorError;
    private int colorTrack;
    private int colorTip;

    private int offset = 0; // The horizontal offset of the thumb.
    private int circleRadius;
    private int thumbInset;
    /**
     * Starts as the layout width in pixels and is then reduced by both blur margins, so it is the
     * drawable width after the blurRadius translation in onDraw.
     */
    private int trackEnd;
    private int barHeight;
    private boolean touchEnabled = true;
    private int state = STATE_NORMAL;
    private OnSeekListener listener;
    private ValueAnimator animator = ValueAnimator.ofInt();
    /**
     * Progress units per pixel of offset; it stays 1 until setMax is called.
     */
    private float scale = 1;
    private boolean dragging = false;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_START = 1; // When start to drag the thumb.
    private static final int STATE_FAIL = 2;  // When the thumb need to rollback.

    public TextSeekBar(Context cx, AttributeSet attrs) {
        this(cx, attrs, 0);
    }

    public TextSeekBar(final Context cx, AttributeSet attrs, int defStyleAttr) {
        super(cx, attrs, defStyleAttr);

        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        blurRadius = (int)(3 * density);

        TypedArray a = cx.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.layout_width,
                android.R.attr.layout_height
        });
        // Both sizes are expected as fixed pixel dimensions in the layout, because all thumb and
        // track geometry below is derived from them.
        trackEnd = a.getDimensionPixelSize(0, -1);
        barHeight = a.getDimensionPixelSize(1, -1);
        a.recycle();

        colorProgress = Color.parseColor("#54ba3d");
        colorError = Color.parseColor("#ff6868");
        colorTrack = Color.parseColor("#dddddd");
        colorTip = Color.parseColor("#999999");

        circleRadius = (int)(9 * density);

        tipText = cx.getString(ResourceHelper.getStringId("m4399_ope_validate_tip"));

        // Load thumb's drawables.
        Drawable backgroundNormal = ContextCompat.getDrawable(cx, ResourceHelper.getDrawableId("m4399_ope_block_captcha_bar_stop"));
        Drawable backgroundStart = ContextCompat.getDrawable(cx, ResourceHelper.getDrawableId("m4399_ope_block_captcha_bar_start"));
        Drawable backgroundFail = ContextCompat.getDrawable(cx, ResourceHelper.getDrawableId("m4399_ope_block_captcha_bar_fail"));

        // Init the thumb's images.
        thumbInset = barHeight / 2 - blurRadius;
        thumbNormal = drawableToBitmap(backgroundNormal, thumbInset * 2, thumbInset * 2);
        // The start and fail images fall back to the normal one when their drawable is missing.
        thumbStart = backgroundStart == null ? thumbNormal : drawableToBitmap(backgroundStart,
                thumbInset * 2, thumbInset * 2);
        thumbFail = backgroundFail == null ? thumbNormal : drawableToBitmap(backgroundFail,
                thumbInset * 2, thumbInset * 2);
        // shadowPaint blurs this alpha mask of the normal thumb and paints it black beneath
        // whichever thumb is current.
        thumbShadow = thumbNormal.extractAlpha();

        trackEnd -= blurRadius * 2;

        // The stroke width equals the end-cap diameter, so the line segments and the circles join
        // into one rounded bar.
        paint.setStrokeWidth(circleRadius * 2);
        paint.setTextSize((float)(circleRadius * 1.5));
        paint.setTextAlign(Paint.Align.CENTER);

        shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
        shadowPaint.setColor(0xFF000000);

        // BlurMaskFilter is not applied under hardware acceleration, so the view draws in software
        // to keep the thumb shadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The state is set on every frame, so the fail image and error colour stay even if
                // a touch resets the state to normal during the rollback.
                state = STATE_FAIL;
                offset = (Integer)valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                state = STATE_FAIL;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                state = STATE_NORMAL;
            }
        });
        animator.setDuration(300);
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));

        return bitmap;
    }

    /**
     * Set the number of progress units in this seek bar.
     *
     * @param max The maximum range of the seek bar.
     */
    public void setMax(int max) {
        // Maps the usable travel to max. With trackEnd 300, barHeight 40 and max 520, scale is 2,
        // so an offset of 100 reports progress 200. Call it after construction and before
        // dragging; otherwise progress equals the raw pixel offset.
        scale = (float)max / (trackEnd - barHeight);
    }

    public void setTouchable(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        canvas.save();
        // Shifts all drawing right by the blur margin so the thumb shadow at offset 0 is not
        // clipped at the left edge.
        canvas.translate(blurRadius, 0);

        // Draw progress.
        paint.setColor(state == STATE_FAIL ? colorError : colorProgress);
        canvas.drawCircle(thumbInset, centerY, circleRadius, paint);
        canvas.drawLine(thumbInset, centerY, thumbInset + offset, centerY, paint);

        // Draw the rest of the track.
        paint.setColor(colorTrack);
        canvas.drawLine(thumbInset + offset, centerY, trackEnd - thumbInset, centerY, paint);

        canvas.drawCircle(trackEnd - thumbInset, centerY, circleRadius, paint);

        // Draw tip text, align center.
        paint.setColor(colorTip);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float ascent = metrics.top;
        float descent = metrics.bottom;
        // Subtracting the average of the font's top and bottom centres the glyph box, rather than
        // the baseline, on the view's middle.
        int y = (int)(getHeight() / 2 - ascent / 2 - descent / 2);
        canvas.drawText(tipText, trackEnd / 2, y, paint);

        // Draw the thumb.
        Bitmap thumb = thumbNormal;
        if (state == STATE_START) {
            thumb = thumbStart;
        } else if (state == STATE_FAIL) {
            thumb = thumbFail;
        }

        canvas.drawBitmap(thumbShadow, offset, centerY - thumbInset, shadowPaint);
        canvas.drawBitmap(thumb, offset, centerY - thumbInset, null);

        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        int x = (int)event.getX();
        int y = (int)event.getY();
        int width = getWidth();
        int centerY = getHeight() / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ignore touch outside the valid area.
                boolean dragable = x > offset + blurRadius
                        && x < offset + thumbInset * 2 + blurRadius
                        && y > centerY - thumbInset && y < centerY + thumbInset;
                // The hit box is the thumb square in view coordinates, so blurRadius is added back
                // to undo the translation used in onDraw.
                if (dragable) {
                    dragging = true;
                    state = STATE_START;
                    if (listener != null) {
                        listener.onSeekStart();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves past either end of the track are ignored rather than clamped, so the thumb
                // stays at its last in-range position.
                if (dragging && x >= thumbInset + blurRadius
                        && x <= width - thumbInset - blurRadius) {
                    // Centres the thumb under the finger: x equal to thumbInset + blurRadius gives
                    // offset 0.
                    offset = x - thumbInset - blurRadius;
                    if (listener != null) {
                        // Progress is truncated toward zero, so with scale 2.5 an offset of 3
                        // reports 7.
                        listener.onSeekChanged((int)(offset * scale));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (listener != null) {
                        listener.onSeekEnd();
                    }
                }
                dragging = false;
                // The state returns to normal on any up event, even when the press never hit the
                // thumb.
                state = STATE_NORMAL;
                break;
        }
        // Returning true while touch is enabled keeps the move and up events of this gesture
        // coming to this view.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public void animateToProgress(int toProgress) {
        animator.cancel();
        // toProgress is used as the target pixel offset as it stands, without the division by
        // scale that setProgress applies.
        animator.setIntValues(offset, toProgress);
        animator.start();
    }

    public void setProgressNow(int progress) {
        // Any running rollback is cancelled first; otherwise its next frame would overwrite the
        // offset set here.
        animator.cancel();
        setProgress(progress);
    }

    public void setProgress(int progress) {
        // This is the inverse of the mapping in onTouchEvent: with scale 2, progress 200 puts the
        // thumb at offset 100.
        offset = (int)(progress / scale);
        invalidate();
    }

    /**
     * The interface to observe the touch events.
     */
    public interface OnSeekListener {
        /**
         * Calls come in the order onSeekStart, any number of onSeekChanged, then onSeekEnd, and
         * only for drags that began on the thumb.
         */
        void onSeekChanged(int progress);

        void onSeekStart();

        void onSeekEnd();
    }
}
