/*
 * Lists index entries as icon-and-label cells. Each entry holds resource names, not values: when a
 * cell is built, ResourceHelper resolves the name to a string and the icon to a drawable. A null
 * list counts as empty, and setItems replaces the list and refreshes the view.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.IndexEntry;
import cn.m4399.recharge.utils.common.ResourceHelper;

import java.util.List;

public class IndexAdapter extends BaseAdapter {
        protected Context context;
        private List<IndexEntry> items;

        public IndexAdapter(Context context, List<IndexEntry> items) {
        this.context = context;
        this.items = items;
        }

        public void setItems(List<IndexEntry> items) {
        this.items = items;
        notifyDataSetChanged();
        }

        @Override
        public int getCount() {
        return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
        return null;
        }

        @Override
        public long getItemId(int position) {
        return 0;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated for every position; convertView is not reused.
        final IndexEntry entry = items.get(position);
        View layoutView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId
                ("m4399_ope_index_item"), null);
        ImageView iconView = (ImageView) layoutView.findViewById(ResourceHelper.getIdId
        ("icon"));
        TextView nameView = (TextView) layoutView.findViewById(ResourceHelper.getIdId
        ("name_tv"));
        // getName returns a string resource name, so the label shows the resolved text, not the
        // name itself.
        final String name = ResourceHelper.getString(entry.getName());
        // setting data
        nameView.setText(name);
        // getIcon is likewise a drawable resource name, resolved to an id here.
        iconView.setImageResource(ResourceHelper.getDrawableId(entry.getIcon()));
        return layoutView;
        }
}
