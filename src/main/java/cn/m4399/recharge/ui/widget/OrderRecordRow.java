/*
 * Builds one row of the order-record list from an OrderRecord. It inflates the row layout, stripes
 * the background and each cell by the row index, and fills in the time, a shortened order number,
 * the state and the amount. It also installs a long-press listener that opens the copy dialog. The
 * attribute constructor only inflates the layout, leaves record null and installs no listener.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.TimeUtils;

public class OrderRecordRow extends LinearLayout {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used to step one day either side of the start of today.
     */
    private long ONE_DAY_MILLIS = 24L * 3600L * 1000L;
    @SuppressLint("NewApi")
    private OnLongClickListener longClickListener = new RecordLongClickListener(this);
    /**
     * Package-visible so the long-click and copy listeners can read the order number through the
     * row.
     */
    OrderRecord record;

    public OrderRecordRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(
                ResourceHelper.getLayoutId("m4399_rec_item_record_row"), this);
    }

    public OrderRecordRow(Context context, OrderRecord record, int index) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(
                ResourceHelper.getLayoutId("m4399_rec_item_record_row"), this);
        // Odd indexes get the header drawable and even ones the gray body drawable, so rows 0, 1,
        // 2 come out gray, header, gray; applyStripe uses the same parity for the cells.
        if (index % 2 == 1) {
            view.setBackgroundResource(ResourceHelper.getDrawableId("m4399_rec_record_header_bg"));
        } else {
            view.setBackgroundResource(ResourceHelper.getDrawableId("m4399_rec_record_body_gray_bg"));
        }
        this.record = record;

        setItemText(index);
        setOnLongClickListener(longClickListener);
    }

    private void setItemText(int index) {
        TextView textView = (TextView) findViewById(ResourceHelper.getIdId("tv_record_ptime"));
        applyStripe(textView, index);
        if (textView != null) {
            textView.setText(getFormattedTime());
        }
        textView = (TextView) findViewById(ResourceHelper.getIdId("tv_record_porder"));
        applyStripe(textView, index);
        if (textView != null) {
            // Shows characters 6 to 17 of the order number, twelve in all, so the order number
            // must be at least 18 characters long or substring throws.
            textView.setText(record.getOrderNo().substring(6, 18));
        }
        textView = (TextView) findViewById(ResourceHelper.getIdId("tv_record_pstate"));
        applyStripe(textView, index);
        if (textView != null) {
            textView.setText(record.getState().toString());
            // State code 3 is the only one drawn in the yellow colour; every other state keeps the
            // layout's colour.
            if (record.getState().getCode() == 3) {
                textView.setTextColor(getContext().getResources().getColor(
                        ResourceHelper.getColorId("m4399_rec_color_yellow")));
            }
        }
        textView = (TextView) findViewById(ResourceHelper.getIdId("tv_record_pmoney"));
        applyStripe(textView, index);
        if (textView != null) {
            textView.setText(record.getAmount());
        }
    }

    private void applyStripe(TextView textView, int index) {
        // Index 1 gets white cells and index 0 the f6f6f6 colour resource, matching the row
        // background parity.
        if (index % 2 == 1) {
            textView.setBackgroundColor(getContext().getResources().getColor(
                    ResourceHelper.getColorId("m4399_rec_color_white")));
        } else {
            textView.setBackgroundColor(getContext().getResources().getColor(
                    ResourceHelper.getColorId("m4399_rec_color_black_f6f6f6")));
        }
    }

    /**
     * Picks a pattern by where the create time falls around the value getStartOfToday returns:
     * after the next day, within that day, within the day before, or earlier. getCreateTime must
     * parse as a long.
     */
    private String getFormattedTime() {
        // With T as the value getStartOfToday returns: T + 3 h uses the today pattern, T − 3 h the
        // yesterday pattern, T − 30 h the earlier pattern and T + 25 h the after-today pattern.
        long today = TimeUtils.getStartOfToday(getContext());
        String sdfFormatterId;

        if (Long.valueOf(record.getCreateTime()) > today
                + ONE_DAY_MILLIS) {
            sdfFormatterId = "m4399_rec_time_formatter_after_today";

        } else if (Long.valueOf(record.getCreateTime()) < today
                + ONE_DAY_MILLIS
                && Long.valueOf(record.getCreateTime()) >= today) {
            sdfFormatterId = "m4399_rec_time_formatter_today";

        } else if (Long.valueOf(record.getCreateTime()) < today
                && Long.valueOf(record.getCreateTime()) >= today
                - ONE_DAY_MILLIS) {
            sdfFormatterId = "m4399_rec_time_formatter_yestoday";
        } else {
            sdfFormatterId = "m4399_rec_time_formatter_before_yestorday";
        }
        // The pattern comes from a localized string resource and is formatted with Locale.CHINA,
        // whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(localize(sdfFormatterId), Locale.CHINA);
        return sdf.format(new Date(Long.valueOf(record.getCreateTime())));
    }

    /**
     * Resolves a string resource by name; CopyEditorListener uses it for its clipboard label and
     * toast text.
     */
    final String localize(String pattern) {
        return ResourceHelper.getString(pattern);
    }
}
