/*
 * Singleton that wraps OrderDatabase under one class-wide lock and recovers the current user's
 * unfinished orders. setCallback stores the callback, calls onRecoveryStart, then queries
 * unfinished orders; each one is checked against the pay-notify URL on a fixed thread pool, a
 * confirmed order is set to state 1 and reported through onOrderSuccess, and once every check has
 * counted down the latch onRecoveryDone receives the number checked. Results travel as messages to
 * a main-looper handler, so those callbacks run on the UI thread.
 */
package app.order.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.device.ApiConfig;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.http.SyncJsonClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OrderManager {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * Twice the processor count plus one, e.g. 4 cores give 9 pool threads.
     */
    private static final int poolSize = cpuCount * 2 + 1;

    /**
     * Guards both singleton creation and every database call, so database work from callers and
     * inquiry tasks runs one call at a time.
     */
    private static final Object lock = new Object();

    private static OrderManager instance;

    // Order database
    private final OrderDatabase database;

    /**
     * A no-op default means the handler always has a callback to call, even before setCallback.
     */
    private OrderCallback callback = new OrderCallback.NoOpOrderCallback();

    // Handler to perform callbacks in main(UI) thread.
    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 carries a confirmed order in obj; message 2 carries the number of checked
            // orders in arg1.
            switch (msg.what) {
                case 1:
                    callback.onOrderSuccess((OrderRecord) msg.obj);
                    break;
                case 2:
                    callback.onRecoveryDone(msg.arg1);
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    private OrderManager() {
        // A SQLException thrown by the OrderDatabase constructor passes out of getInstance and
        // leaves instance null.
        database = new OrderDatabase("sampleSDK.db");
    }

    public static OrderManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new OrderManager();
            }

            return instance;
        }
    }

    private class InquiryTask implements Runnable {
        private OrderRecord order;
        private CountDownLatch latch;

        public InquiryTask(OrderRecord order, CountDownLatch cdl) {
            this.order = order;
            this.latch = cdl;
        }

        @Override
        public void run() {
            String url = ApiConfig.PAY_NOTIFY_URL + "?ac=display&porder=" + order.getOrderId();
            JSONObject response;
            if ((response = SyncJsonClient.getInstance().getJson(url)) != null) {
                Logger.logVerboseFormat("InquiryOrder: [%s, %s]", url, response.toString());
                // Only stat "success" together with order_stat "1" confirms an order; a null
                // response or any other value leaves the row as it is and posts nothing.
                if (response.optString("stat").equals("success") &&
                        response.optString("order_stat").equals("1")) {
                    // Goes through the locked updateState, so concurrent tasks write to the
                    // database one at a time.
                    OrderManager.this.updateState(order.getOrderId(), 1);
                    handler.obtainMessage(1, order).sendToTarget();
                }
            }

            // Counts down after each inquiry that returns normally, whether or not the order was
            // confirmed.
            latch.countDown();
        }
    }

    /**
     * Add a new order to database.
     *
     * @param order {@link OrderRecord} object.
     */
    public void addOrder(OrderRecord order) {
        synchronized (lock) {
            database.addOrder(order);
        }
    }

    /**
     * Delete an order from DB.
     *
     * @param id Order number.
     */
    public void deleteOrder(String id) {
        synchronized (lock) {
            database.deleteOrder(id);
        }
    }

    /**
     * Query unfinished order of current user.
     *
     * @return Array of {@link OrderRecord}.
     */
    public OrderRecord[] queryAbnormal() {
        synchronized (lock) {
            return database.queryUnfinished();
        }
    }

    /**
     * Update order state.
     *
     * @param orderId   Order number.
     * @param orderStat New state.
     */
    public void updateState(String orderId, int orderStat) {
        synchronized (lock) {
            database.updateState(orderId, orderStat);
        }
    }

    /**
     * Set callback to handle the verifying result of abnormal orders.
     *
     * @param callback {@link OrderCallback}.
     */
    public void setCallback(OrderCallback callback) {
        // onRecoveryStart runs synchronously on the caller's thread before the unfinished orders are
        // queried.
        this.callback = callback;
        callback.onRecoveryStart();

        // Verify the unfinished orders of the current user.
        synchronized (lock) {
            OrderRecord orders[];
            // A null result (unusable database) or an empty one posts onRecoveryDone with 0 right
            // away.
            if (((orders = database.queryUnfinished()) == null || orders.length == 0)) {
                handler.obtainMessage(2, 0, 0).sendToTarget();
            } else {
                final int count = orders.length;
                Logger.logVerboseFormat("Found abnormal order: %d", orders.length);
                // Network checks run on a new thread, so the caller's thread is not blocked; the
                // lock is released once this thread starts.
                new Thread() {
                    @Override
                    public void run() {
                        // The latch is sized to the number of orders, so await returns only after
                        // every task has counted down.
                        CountDownLatch latch = new CountDownLatch(count);
                        ExecutorService pool = Executors.newFixedThreadPool(poolSize);
                        for (int i = 0; i < count; i++) {
                            pool.execute(new InquiryTask(orders[i], latch));
                        }
                        // shutdown lets the queued tasks finish but accepts no new ones.
                        pool.shutdown();

                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // Posting in finally reports completion even after an interrupt, and
                            // count is the number of orders checked, not the number confirmed.
                            handler.obtainMessage(2, count, 0)
                                    .sendToTarget();
                        }
                    }
                }.start();
            }
        }
    }

}
