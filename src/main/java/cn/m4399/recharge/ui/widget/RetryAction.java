/*
 * Retry hook for the balance refresh prompt: reruns loadBalanceWithRetry on the same bar with the
 * credentials the failed callback kept.
 */
package cn.m4399.recharge.ui.widget;

class RetryAction implements InquiryBar.RetryListener {
    final BalanceCallback callback;

    RetryAction(BalanceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRetry() {
        callback.bar.loadBalanceWithRetry(callback.uid,
                callback.token, callback.gameUnion);
    }
}
