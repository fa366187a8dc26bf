package cn.m4399.recharge.model.navigation;

import cn.m4399.recharge.model.PayResult;

/**
 * A result listener written with onPayResult; the result pages call it through onResult.
 */
public interface PayResultListener extends cn.m4399.recharge.model.listener.PayResultListener {
	void onPayResult(PayResult result);

	@Override
	default void onResult(PayResult result) {
		onPayResult(result);
	}
}
