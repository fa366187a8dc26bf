/*
 * Reuses WebPay's ordering and callback and only swaps the page dialog for CardPayWebDialog. It is
 * shown under the same fragment tag, and results, redirects and cancels still map through
 * WebPayCallback.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import app.core.channel.BasePayment;

/**
 * Pays by card on a web page: as WebPay, shown in a CardPayWebDialog.
 */
public class WebPayCard extends WebPay {

    public WebPayCard(FragmentActivity activity, int id) {
        super(activity, id);
    }

    @Override
    protected void showPayPage(String url) {
        CardPayWebDialog dialog = CardPayWebDialog.newInstance(url);
        dialog.setCallback(new WebPayCallback());
        // Same tag as WebPay.showPayPage, so either page dialog is found under one name in the
        // FragmentManager.
        dialog.show(activity.getSupportFragmentManager(), "m4399_rec_web_pay");
    }

    public static class CardFactory implements PaymentFactory {
        @Override
        public BasePayment create(FragmentActivity activity, int payId) {
            return new WebPayCard(activity, payId);
        }
    }
}
