/*
 * Maps pay channel ids to factories and builds the payment object for a given id. The static
 * initializer fills the table once, and afterwards it is only read; several ids share the same
 * factory class.
 */
package app.pay.registry;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import app.core.channel.AlipayPayment;
import app.core.channel.BasePayment;
import app.core.channel.QqWalletPay;
import app.core.channel.YoubiExchangePay;
import app.core.pay.ChannelIds;
import app.pay.sdk.ext.CaptchaSmsPay;
import app.pay.sdk.ext.HPayPay;
import app.pay.sdk.ext.SmsPay;

import cn.m4399.recharge.control.payimpl.webpay.WebPay;
import cn.m4399.recharge.control.payimpl.webpay.WebPayCard;
import cn.m4399.recharge.control.payimpl.webpay.WebPayChannels;
import cn.m4399.recharge.control.payimpl.webpay.WebPayDirect;
import cn.m4399.recharge.utils.common.Logger;

public class PayImplRegistry {

    // Pay channel id -> factory of the matching pay implementation
    private static SparseArray<BasePayment.PaymentFactory> payImpls = new SparseArray<BasePayment.PaymentFactory>();

    static {
        payImpls.put(0, new YoubiExchangePay.YoubiExchangePayFactory());
        payImpls.put(39, new QqWalletPay.QqWalletPayFactory());
        payImpls.put(54, new WebPay.WebPayFactory());

        payImpls.put(160, new WebPayDirect.Factory());
        payImpls.put(161, new WebPayDirect.Factory());
        payImpls.put(162, new WebPayDirect.Factory());
        payImpls.put(163, new WebPayDirect.Factory());

        payImpls.put(76, new WebPayCard.CardFactory());

        payImpls.put(77, new AlipayPayment.AlipayFactory());
        payImpls.put(79, new SmsPay.SmsPayFactory());
        payImpls.put(117, new HPayPay.HPayPayFactory());
        payImpls.put(80, new CaptchaSmsPay.CaptchaSmsPayFactory());
        payImpls.put(118, new HPayPay.HPayPayFactory());

        payImpls.put(149, new WebPayChannels.BankFactory());

        payImpls.put(116, new HPayPay.HPayPayFactory());
        // The key is a static field, read when this class initializes. SparseArray.put replaces
        // any earlier entry under the same key, so if this value matches another id here,
        // whichever put runs later wins.
        payImpls.put(ChannelIds.selectedChannel, new SmsPay.SmsPayFactory());
        payImpls.put(222, new WebPayDirect.Factory());
        payImpls.put(126, new WebPayCard.CardFactory());

        payImpls.put(136, new WebPayCard.CardFactory());
    }

    public static BasePayment createPayImpl(FragmentActivity activity, int payId) {
        // Returns whatever the factory's create builds. For an id with no entry it logs and
        // returns null, so callers must check the result.
        BasePayment.PaymentFactory result = payImpls.get(payId);

        if (result == null) {
            Logger.logVerboseFormat("Impossible to crate PayImpl with id: %d", payId);
            return null;
        }

        return result.create(activity, payId);
    }
}
