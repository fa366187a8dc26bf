/*
 * Grid that always reports the full height of all its rows, whatever height its parent offers, so
 * an enclosing scroll view can lay out and scroll the whole grid.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView inside a scroll view: measured at the full height of all its rows, so the outer view
 * does the scrolling.
 */
public class GridView4ScrollView extends GridView {

    public GridView4ScrollView(Context context) {
        super(context);
    }

    public GridView4ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView4ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's heightMeasureSpec is ignored. Integer.MAX_VALUE >> 2 fits in the 30 size
        // bits a MeasureSpec has after its two mode bits. With AT_MOST, GridView adds up the
        // heights of all its rows instead of filling the offered space.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
