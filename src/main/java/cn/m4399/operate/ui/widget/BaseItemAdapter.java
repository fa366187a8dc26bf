/*
 * Shared base for list adapters backed by a list of BaseItem subclasses. Subclasses supply getView
 * and use the protected helpers to inflate layouts and look up views by resource name through
 * ResourceHelper. setItems swaps the list and refreshes the attached views.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import cn.m4399.operate.model.BaseItem;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

public abstract class BaseItemAdapter extends BaseAdapter {
    protected Context context;
    protected List<? extends BaseItem> items;

    public BaseItemAdapter(Context context, List<? extends BaseItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<? extends BaseItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        return (items == null) ? 0 : items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    protected <T extends View> T findView(View parent, String id) {
        return (T) parent.findViewById(ResourceHelper.getIdId(id));
    }

    /**
     * Unchecked cast: the caller picks T, and if the element is of another type a
     * ClassCastException is thrown where the result is assigned.
     */
    protected <T extends BaseItem> T getItemAt(int position) {
        return (T) items.get(position);
    }

    protected View inflateLayout(String id) {
        return LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(id), null);
    }
}
