/*
 * The page that shows a payment's end result reads a PayResult from its arguments once in
 * initData, then fills three text rows from it when the view is built. The message colour depends
 * on the result's state, and the tip and order-id rows are hidden when empty. Both the nav bar's
 * left button and the finish button close the whole activity rather than going back a page.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Shows the result of a payment (argument "pay_result", a PayResult): its message, tip and order
 * id. Closing it closes the recharge.
 */
public class PayResultFragment extends BaseFragment {
    private PayResult result;

    @Override
    protected void initData() {
        // A missing bundle or "pay_result" falls back to a new PayResult. This keeps result
        // non-null for showResult, which reads it without checks.
        result = getArguments() == null ? null : (PayResult) getArguments().getParcelable("pay_result");
        if (result == null) {
            result = new PayResult();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (finishIfInvalid()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_pay_result"), container, false);
        setupNavBar();
        showResult();
        return rootView;
    }

    private void setupNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(getStringRes("m4399_rec_result_title"));
        // The right button is hidden, which is why onRightClick below is empty.
        navBar.setRightVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {
            @Override
            public void onLeftClick() {
                closeActivity();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    private void showResult() {
        // Green for success, orange while pending, red for a failure.
        String color;
        // Success is checked before pending, so a result that reports both is shown as a success.
        if (result.isSuccess()) {
            color = "m4399_rec_color_result_success";
        } else if (result.isPending()) {
            color = "m4399_rec_color_result_pending";
        } else {
            color = "m4399_rec_color_result_failed";
        }
        TextView message = (TextView) findView("result_message");
        message.setText(result.getMessage());
        // The colour name is turned into an id through ResourceHelper, since the colours are
        // looked up by name and not through a generated R class.
        message.setTextColor(getResources().getColor(ResourceHelper.getColorId(color)));

        TextView tips = (TextView) findView("result_tips");
        if (StringUtils.isEmpty(result.getTips())) {
            // Empty tips hide the row entirely instead of leaving a blank line.
            tips.setVisibility(View.GONE);
        } else {
            tips.setText(result.getTips());
        }

        TextView orderId = (TextView) findView("result_order");
        if (StringUtils.isEmpty(result.getOrderId())) {
            orderId.setVisibility(View.GONE);
        } else {
            // The order id is placed into the "m4399_rec_result_order_id" format string, which
            // needs a placeholder for it.
            orderId.setText(String.format(getStringRes("m4399_rec_result_order_id"), result.getOrderId()));
        }
    }

    @Override
    protected void bindClicks() {
        super.bindClicks();
        findView("result_finish").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }
}
