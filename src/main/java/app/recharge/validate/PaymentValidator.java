/*
 * Declares a single pre-payment check over an order and a payment id; the context lets an
 * implementation show the user why it refused.
 */
package app.recharge.validate;

import android.content.Context;

import cn.m4399.recharge.model.PayOrder;

/**
 * Checks an order before a payment starts; a check that fails tells the user why and returns false.
 */
public interface PaymentValidator {
    boolean validate(Context context, PayOrder order, int paymentId);
}
