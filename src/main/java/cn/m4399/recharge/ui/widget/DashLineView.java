/*
 * Draws one horizontal dashed line across the view's full width at half its height. The stroke is
 * 1 dp wide in a colour from resources. Dashes are 6 px long with 4 px gaps, and these lengths are
 * not scaled by density.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.recharge.utils.common.ResourceHelper;

public class DashLineView extends View {
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;

    public DashLineView(Context context, AttributeSet set) {
        super(context, set);

        linePaint.setColor(getResources().getColor(ResourceHelper.getColorId("m4399_rec_color_dash_line")));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ResourceHelper.dpToPx(1.0F));
        linePaint.setPathEffect(new DashPathEffect(new float[] { 6, 4 }, 0));
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division, so a height of 5 puts the line at y = 2.
        final int baseLineHeight = getHeight() / 2;
        // The Path is reused between draws, so it is cleared first; otherwise each redraw would
        // add another segment.
        path.reset();
        path.moveTo(0, baseLineHeight);
        path.lineTo(getWidth(), baseLineHeight);
        canvas.drawPath(path, linePaint);
    }
}
