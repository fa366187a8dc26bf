/*
 * Shows the recharge help page: a nav bar, a customer-service phone line, a QQ number and a fixed
 * list of six help entries, each a title and a body read from string resources. onCreateView
 * inflates the layout, then initViews sets up the nav bar, finds the views and attaches the
 * adapter. Click listeners are bound after that, since they use the views found there. Tapping the
 * phone opens the dialer, tapping the QQ number copies it to the clipboard, and the nav bar's
 * right button pushes the order-history page onto the back stack.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.util.ToastUtils;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.DeviceHelper;
import cn.m4399.recharge.utils.common.ResourceHelper;

public class HelpFragment extends BaseFragment {
    private TextView phoneView;
    private TextView qqView;

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base class reports the fragment invalid, the superclass view is returned and
        // none of the help views are inflated or wired.
        if (finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_help_layout"), container, false);
        initViews();
        // Must follow initViews, which assigns phoneView and qqView; the listeners dereference
        // both.
        bindClickListeners();
        return rootView;
    }

    private void bindClickListeners() {
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 客服号码
                Intent phoneIntent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + getStringRes("m4399_rec_hotline_4399")
                                + ",3"));
                // The dial string is the hotline resource followed by a comma and 3, so the dialer
                // pauses and then sends that digit; ACTION_DIAL only opens the dialer prefilled,
                // and FLAG_ACTIVITY_NEW_TASK starts it as its own task.
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(phoneIntent);
            }
        });

        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever text the QQ view currently shows, so the copied value comes from
                // the layout's text rather than from a separate resource.
                DeviceHelper.copyText(getActivity(), qqView.getText()
                        .toString());
                ToastUtils.showToast(
                        getActivity(), ResourceHelper.getString("m4399_ope_copy_qq_success"));
            }
        });
    }

    private void setupNavBar() {
        RechargeNavBarView.NavBarListener navListener = new RechargeNavBarView.NavBarListener() {

            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
                // Replaces the content container with the order history page and records it on the
                // back stack under the history class name, so Back returns to this help page.
                HistoryRecordFragment fragment = new HistoryRecordFragment();
                FragmentManager manager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction transaction = manager
                        .beginTransaction();

                transaction.replace(ResourceHelper.getIdId("frag_content"), fragment);
                transaction.addToBackStack(HistoryRecordFragment.class.getName());
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state, at the cost of the change not being restored with that
                // state.
                transaction.commitAllowingStateLoss();
            }
        };
        navBar = (RechargeNavBarView) rootView.findViewById(ResourceHelper.getIdId("nav"));
        navBar.setLeftText(ResourceHelper.getString("m4399_rec_help_title"));
        navBar.setRightText(ResourceHelper.getString("m4399_rec_my_order"));

        // Hides the nav bar's help button on the help page itself.
        navBar.setHelpVisible(false);
        navBar.setOnClickListener(navListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * No data to load; every string shown is read from resources when the rows are built.
     */
    @Override
    protected void initData() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs rootView, so it runs only after inflation in onCreateView; setupNavBar goes first and
     * also looks up its view in rootView.
     */
    protected void initViews() {
        setupNavBar();

        phoneView = (TextView) rootView.findViewById(ResourceHelper.getIdId("client_phone"));
        qqView = (TextView) rootView.findViewById(ResourceHelper.getIdId("rec_customer_qq"));
        listView = (ListView) rootView.findViewById(ResourceHelper.getIdId("lv"));
        listView.setAdapter(new HelpItemAdapter());
    }

    /**
     * Serves a fixed list: the row count is hard-coded and each position picks its title and body
     * string pair in getView, so adding an entry means raising getCount and adding a case
     * together.
     */
    class HelpItemAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer, since the rows carry no separate
            // model object.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call rather than reusing convertView.
            View view = LayoutInflater.from(getActivity()).inflate(
                    ResourceHelper.getLayoutId("m4399_rec_help_item"), null);
            TextView title = (TextView) view.findViewById(ResourceHelper.getIdId("title"));
            TextView content = (TextView) view.findViewById(ResourceHelper.getIdId("content"));
            switch (position) {
                case 0:
                    title.setText(ResourceHelper.getString("m4399_rec_one_card_pass"));
                    content.setText(ResourceHelper.getString("m4399_rec_one_card_pass_content"));
                    break;
                case 1:
                    title.setText(ResourceHelper.getString("m4399_rec_yidong_recharge"));
                    content.setText(ResourceHelper.getString("m4399_rec_yidong_recharge_content"));
                    break;
                case 2:
                    title.setText(ResourceHelper.getString("m4399_rec_liantong_recharge"));
                    content.setText(ResourceHelper.getString("m4399_rec_liantong_recharge_content"));
                    break;
                case 3:
                    title.setText(ResourceHelper.getString("m4399_rec_dianxin_recharge"));
                    content.setText(ResourceHelper.getString("m4399_rec_dianxin_recharge_content"));
                    break;
                case 4:
                    title.setText(ResourceHelper.getString("m4399_rec_junka_recharge"));
                    content.setText(ResourceHelper.getString("m4399_rec_junka_recharge_content"));
                    break;
                case 5:
                    title.setText(ResourceHelper.getString("m4399_rec_youbi_recahrge"));
                    content.setText(ResourceHelper.getString("m4399_rec_youbi_recahrge_content"));
                    break;
                // Not reached while getCount returns 6, since positions run from 0 to 5; such a
                // row would keep its layout's default text.
                default:
                    break;
            }
            return view;
        }
    }
}
