/*
 * Checks an order's amount against the allowed range of the chosen payment type, showing a short
 * toast and returning false when the amount falls outside it.
 */
package app.recharge.validate;

import android.content.Context;

import app.core.pay.PayTypeRegistry;

import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

public class AmountValidator implements PaymentValidator {

    @Override
    public boolean validate(Context context, PayOrder order, int paymentId) {
        // An unknown payment id fails without any toast.
        PayItem item = PayTypeRegistry.getById(paymentId);
        if (item == null) {
            return false;
        }

        // A non-numeric amount becomes 0 and is then rejected by the pay_amount <= 0 test.
        long pay_amount = StringUtils.toLong(order.getAmount(), 0);
        String rangeAmount = item.info.allowMoney;
        // Range is given as "min-max".
        String[] rangeAmounts = rangeAmount.split("-");
        long mMinAmount = StringUtils.toLong(rangeAmounts[0], 0);
        long mMaxAmount = StringUtils.toLong(rangeAmounts[1], 0);
        String tips = String.format(ResourceHelper.getString("m4399_rec_amount_exceed"),
                item.info.allowMoney);
        // Both bounds are inclusive: for "10-500", 10 and 500 pass while 9 and 501 are rejected
        // with the toast.
        if (pay_amount <= 0 || (pay_amount < mMinAmount || pay_amount > mMaxAmount)) {
            ToastUtil.show(context, tips, 1000);
            return false;
        }

        return true;
    }
}
