/*
 * Shows the user's abnormal orders once the shared OrderManager finishes its recovery. initData
 * takes the manager singleton, onCreateView inflates the page and sets up the nav bar, and
 * startRecovery registers this fragment as the manager's callback. The manager's calls then drive
 * the view: onRecoveryStart moves the progress bar, and onRecoveryDone hides it, queries the
 * abnormal records into the records field and either lists them through RecordAdapter or shows a
 * no-record message. The adapter reads that shared field directly.
 */
package cn.m4399.recharge.ui.fragment.other;

import app.order.cache.OrderCallback;
import app.order.cache.OrderManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.recharge.model.OrderRecord;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class HistoryRecordFragment extends BaseFragment implements OrderCallback {
    private SmoothProgressBar progressBar;
    private OrderManager recordManager;
    /**
     * Filled only in onRecoveryDone; RecordAdapter is attached only when it holds at least one
     * record.
     */
    private OrderRecord[] records;
    private ListView listView;

    private void setupNavBar() {
        RechargeNavBarView.NavBarListener navListener = new RechargeNavBarView.NavBarListener() {

            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            // Left empty; no right-hand text is set on this page.
            @Override
            public void onRightClick() {
            }
        };
        navBar = (RechargeNavBarView) rootView.findViewById(ResourceHelper.getIdId("nav"));
        navBar.setLeftText(ResourceHelper.getString("m4399_rec_my_order"));
        navBar.setHelpVisible(false);
        navBar.setOnClickListener(navListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(
                getLayoutId("m4399_rec_page_history_record"), container, false);
        setupNavBar();
        // Runs after rootView is inflated, since startRecovery looks up the progress bar in it.
        startRecovery();
        return rootView;
    }

    @Override
    protected void initData() {
        recordManager = OrderManager.getInstance();
    }

    /**
     * Relies on recordManager set in initData; it only registers the callback, and the progress
     * and record list follow from the manager calling back.
     */
    protected void startRecovery() {
        progressBar = (SmoothProgressBar) rootView.findViewById(ResourceHelper.getIdId("smooth_progressbar"));
        recordManager.setCallback(this);
    }

    @Override
    public void onRecoveryStart() {
        // Shows a random value from 0 to 99 as placeholder progress, since the callback carries no
        // real figure.
        progressBar.setProgress((int) (Math.random() * 100));
    }

    @Override
    public void onRecoveryDone(int recovered) {
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);

        // Records are read only once recovery is done and kept in the field the adapter reads.
        records = recordManager.queryAbnormal();
        // A null result and an empty array are handled alike: both show the no-record text and
        // hide the list container.
        if (records != null && records.length > 0) {
            Logger.logVerboseFormat("After refresh, %d record found.",
                    records.length);

            listView = (ListView) findView("lv_order_list");
            if (listView != null) {
                // Clears the list's child views before a new adapter is set with the fresh
                // records.
                listView.removeAllViewsInLayout();
                listView = (ListView) findView("lv_order_list");
                listView.setAdapter(new RecordAdapter());
            }
        } else {
            TextView textViewNoData = (TextView) findView("tv_no_record");
            textViewNoData.setVisibility(View.VISIBLE);
            LinearLayout recordContainer = (LinearLayout) findView("ll_record_container");
            recordContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOrderSuccess(OrderRecord order) {
    }

    /**
     * Backed by the records field, with the position doubling as the item id.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.length;
        }

        @Override
        public Object getItem(int position) {
            return records[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new OrderRecordRow is built from the record at this position on every call rather
            // than reusing convertView.
            return new OrderRecordRow(getActivity(), records[position],
                    position);
        }
    }
}
