package app.order.cache;

import cn.m4399.recharge.model.OrderRecord;

/**
 * Results reach implementations through OrderManager's main-thread handler; onRecoveryStart alone runs on
 * the thread that calls setCallback.
 */
public interface OrderCallback {
    /**
     * Called when the callback is set, before unfinished orders are verified.
     */
    void onRecoveryStart();

    /**
     * Callback when order finished successfully.
     *
     * @param order The finished order record.
     */
    void onOrderSuccess(OrderRecord order);

    /**
     * Handle abnormal order verifying result with this callback.
     *
     * @param count Number of abnormal orders that were verified.
     */
    void onRecoveryDone(int count);

    /**
     * Default callback that ignores every event; OrderManager starts with it, so handler messages
     * sent before setCallback still have a target.
     */
    class NoOpOrderCallback implements OrderCallback {

        @Override
        public void onRecoveryStart() {
            // Override me.
        }

        @Override
        public void onOrderSuccess(OrderRecord order) {
            // Override me.
        }

        @Override
        public void onRecoveryDone(int count) {
            // Override me.
        }
    }
}
