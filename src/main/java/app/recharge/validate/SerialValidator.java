/*
 * Checks the serial and password on an order before payment. Both must be non-empty and the
 * payment type must be registered. For ids listed in RULES, the lengths must also match exactly.
 * Each failure except an unknown type shows a toast for 2000 ms, and every failure returns false.
 */
package app.recharge.validate;

import android.content.Context;

import app.core.pay.PayTypeRegistry;

import cn.m4399.recharge.model.PayItem;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceHelper;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 卡密格式校验器。
 */
public class SerialValidator implements PaymentValidator {

    /**
     * Lengths are exact, not maximums. A payment id missing from this table passes with only the
     * empty and registry checks.
     */
    public static final int[][] RULES = {
            // Payment ID, Serial length, Password length
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16},
    };

    @Override
    public boolean validate(Context context, PayOrder order, int paymentId) {
        if (order == null) {
            ToastUtil.show(context, ResourceHelper.getString("m4399_rec_error_order"), 2000);
            return false;
        }

        String serial = order.getSerial();
        String pswd = order.getPassword();
        // Runs before the registry lookup, so empty fields get a toast even for an unknown payment
        // id.
        if (StringUtils.isEmpty(serial) || StringUtils.isEmpty(pswd)) {
            String tips = ResourceHelper.getString("m4399_rec_empty_serial_passwd");
            ToastUtil.show(context, tips, 2000);
            return false;
        }

        PayItem item = PayTypeRegistry.getById(paymentId);
        if (item == null) {
            // An unknown payment id fails with no toast.
            return false;
        }

        // 校验卡号和密码长度
        for (int i = 0; i < RULES.length; i++) {
            // Rows for other ids are skipped, and every row whose id matches is checked.
            if (RULES[i][0] != paymentId) {
                continue;
            }
            int sLength = RULES[i][1];
            int pLength = RULES[i][2];
            String tips;
            // The serial is checked first, so when both lengths are wrong only the serial message
            // appears. Example: id 161 with a 16-character serial fails, and the message shows
            // lengths 17 and 18.
            if (sLength != serial.length()) {
                tips = ResourceHelper.getString("m4399_rec_error_serial");
                // Both expected lengths go into the message, whichever field failed.
                ToastUtil.show(context, String.format(tips, item.info.sdkName, sLength, pLength),
                        2000);
                return false;
            }
            if (pLength != pswd.length()) {
                tips = ResourceHelper.getString("m4399_rec_error_psword");
                ToastUtil.show(context, String.format(tips, item.info.sdkName, sLength, pLength),
                        2000);
                return false;
            }
        }
        return true;
    }
}
