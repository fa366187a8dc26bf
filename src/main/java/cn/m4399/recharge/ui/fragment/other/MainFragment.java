/*
 * The recharge root page reads the shared PayOrder and fills in the account, amount and product
 * rows. It opens the channel and coupon pickers as separate CommonActivity screens for a result,
 * and refreshes its rows when they return. The selected pay type is kept only in selectedType: the
 * "dId" argument sets it at start, and the channel picker result updates it. The pay button
 * navigates to that page id, or opens the channel picker when nothing is chosen. Coupon state
 * stays on the order, so this page only redraws it.
 */
package cn.m4399.recharge.ui.fragment.other;

import app.core.pay.PayChannelList;
import app.core.pay.PayTypeRegistry;
import app.core.pay.RechargeConfig;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PriceRate;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * The root page (id 67): the order (account, amount, product), the chosen pay channel and coupon.
 * The channel and the coupon are chosen on ChannelSelectFragment and CouponSelectFragment, each in
 * a CommonActivity; the pay button opens the chosen channel's page. The "dId" argument preselects
 * a channel.
 */
public class MainFragment extends BaseFragment {
    /**
     * Request codes that tell onActivityResult which picker returned.
     */
    private static final int REQUEST_CHANNEL = 1;
    private static final int REQUEST_COUPON = 2;

    /**
     * Page id of the chosen pay type, or -1 while none is chosen.
     */
    private int selectedType = -1;

    @Override
    protected void initData() {
        order = PayOrder.getInstance();
        // When there are no arguments or no "dId", the default is 67, the root's own id, which the
        // next check ignores. For example, dId 67 or an id PayTypeRegistry does not know leaves
        // selectedType at -1.
        int defaultPage = getArguments() == null ? 67 : getArguments().getInt("dId", 67);
        if (defaultPage != 67 && PayTypeRegistry.getById(defaultPage) != null) {
            selectedType = defaultPage;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_main"), container, false);
        setupNavBar();
        showOrder();
        showChannel();
        showCoupon();
        return rootView;
    }

    private void setupNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(getStringRes("m4399_rec_main_title"));
        navBar.setRightText(getStringRes("m4399_rec_help_title"));
        navBar.setHelpVisible(true);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
                // Help is pushed above the current page, so going back returns here.
                navigator.pushFragment(new HelpFragment(), navigator.getCurrentPage());
            }
        });
    }

    @Override
    protected void bindClicks() {
        // Called first so that any clicks the base class binds stay in place alongside these.
        super.bindClicks();

        findView("channel_row").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(ChannelSelectFragment.class, REQUEST_CHANNEL);
            }
        });

        findView("coupon_row").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(CouponSelectFragment.class, REQUEST_COUPON);
            }
        });

        findView("goto_pay").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no channel chosen, the pay button opens the channel picker, so the user
                // cannot start a payment without a type.
                if (selectedType < 0) {
                    openPage(ChannelSelectFragment.class, REQUEST_CHANNEL);
                } else {
                    navigator.navigateTo(selectedType);
                }
            }
        });
    }

    private void openPage(Class<?> page, int requestCode) {
        Intent intent = new Intent(getActivity(), CommonActivity.class);
        // CommonActivity is told which page to host by the class name in "fragment_class".
        intent.putExtra("fragment_class", page.getName());
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so a cancelled picker also refreshes the rows from
        // whatever PayChannelList and the order now hold.
        super.onActivityResult(requestCode, resultCode, data);
        // With no inflated rootView there are no rows to refresh, so the result is dropped.
        if (rootView == null) {
            return;
        }
        if (requestCode == REQUEST_CHANNEL) {
            // The channel page stores the row position among the enabled channels.
            int position = PayChannelList.getSelectedId();
            // A negative position or no channel list leaves the previous selectedType unchanged,
            // but the row is still redrawn.
            PayIco channel = position < 0 || PayChannelList.getEnabledChannels() == null
                    ? null : PayChannelList.getEnabledChannels().get(position);
            if (channel != null) {
                selectedType = channel.getTypeId();
            }
            showChannel();
        } else if (requestCode == REQUEST_COUPON) {
            showCoupon();
        }
    }

    /**
     * Order values are read once when the view is created; this page redraws only the channel and
     * coupon rows later, not the order rows.
     */
    private void showOrder() {
        TextView account = (TextView) findView("rec_account");
        account.setText(order.getAccount());

        TextView sum = (TextView) findView("sum");
        sum.setText(order.getSumText());
        TextView unit = (TextView) findView("unit");
        unit.setText(getStringRes("m4399_rec_unit_yuan"));

        // Without a product name from the game, the amount in game currency is shown.
        TextView productName = (TextView) findView("product_name");
        PriceRate rate = RechargeConfig.getInstance().getCurrency();
        if (hasPayInfo() || rate == null) {
            productName.setText(order.getProductName());
        } else {
            // The multiplication happens before the string join because * binds tighter than +.
            // For example, count 6 and rate 10 with name "gold" gives "60gold". The result goes
            // through Html.fromHtml, so tags in the currency name are rendered.
            productName.setText(Html.fromHtml(order.getCount() * rate.getRate() + rate.getCurrencyName()));
        }
    }

    private void showChannel() {
        TextView channelName = (TextView) findView("channel_name");
        // Also covers an id the registry no longer knows, which shows the "choose channel" prompt.
        PayItem item = selectedType < 0 ? null : PayTypeRegistry.getById(selectedType);
        if (item == null) {
            channelName.setText(getStringRes("m4399_rec_main_choose_channel"));
        } else {
            // The sdkName is preferred; the title is used only when sdkName is null or empty.
            channelName.setText(StringUtils.isEmpty(item.info.sdkName) ? item.info.title : item.info.sdkName);
        }
    }

    private void showCoupon() {
        // The helper is read from the order on every call, so a choice made on
        // CouponSelectFragment shows up when this runs after the picker returns.
        CouponHelper coupons = order.getCouponHelper();
        View couponRow = findView("coupon_row");
        // The coupon row shows only when the user has coupons.
        couponRow.setVisibility(coupons.hasCoupons() ? View.VISIBLE : View.GONE);

        TextView couponText = (TextView) findView("coupon_text");
        Coupon coupon = order.getCoupon();
        // A coupon held on the order takes precedence; the selected serial "-2" is checked only
        // when the order has no coupon.
        if (coupon != null) {
            couponText.setText(String.format(getStringRes("m4399_rec_main_coupon_selected"), coupon.getAmount()));
        } else if ("-2".equals(coupons.getSelectedSerial())) {
            couponText.setText(getStringRes("m4399_rec_main_coupon_unused"));
        } else {
            couponText.setText(getStringRes("m4399_rec_main_coupon_choose"));
        }
    }
}
