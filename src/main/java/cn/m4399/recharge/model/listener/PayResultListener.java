/*
 * One callback that hands a PayResult to the listener when a payment page ends.
 */
package cn.m4399.recharge.model.listener;

import cn.m4399.recharge.model.PayResult;

/**
 * Receives the final result of a payment page.
 */
public interface PayResultListener {
	void onResult(PayResult result);
}
