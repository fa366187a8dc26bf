/*
 * Common base for the coupon adapters, holding the context and coupon list that subclasses assign
 * in their own constructors. setItems replaces the list and refreshes the views.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.m4399.recharge.model.Coupon;

import java.util.List;

public abstract class CouponBaseAdapter extends BaseAdapter {

    protected Context context;
    protected List<Coupon> items;

    public void setItems(List<Coupon> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // items must be non-null here, because there is no empty fallback.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }
}
