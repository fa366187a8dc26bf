/*
 * Adds only a factory to WebPayCard, so these payments take the same order submit and
 * CardPayWebDialog path. BankFactory lets a payment be created per activity and pay id.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import app.core.channel.BasePayment;

/**
 * Pays by bank card on the bank's web page, as WebPayCard.
 */
public class WebPayChannels extends WebPayCard {

    public WebPayChannels(FragmentActivity activity, int id) {
        super(activity, id);
    }

    public static class BankFactory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new WebPayChannels(activity, payId);
        }
    }
}
