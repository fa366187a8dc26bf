/*
 * Constant holder for the stored-orders table name; it is never instantiated.
 */
package app.order.cache;

public final class PayConstants {
    // Table of the stored orders in sampleSDK.db
    public static final String TABLE_NAME = "pay_order";

    private PayConstants() {
    }
}
