/*
 * Counts download retries against a limit, 20 by default; canRetry is true while recorded retries
 * are below the limit, so a limit of 0 allows none.
 */
package cn.m4399.operate.control.update;

public class RetryCounter {
    private final int maxRetries;
    private int retryCount;

    public RetryCounter(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public RetryCounter() {
        this(20);
    }

    public boolean canRetry() {
        return retryCount < maxRetries;
    }

    public void recordRetry() {
        retryCount++;
    }
}
