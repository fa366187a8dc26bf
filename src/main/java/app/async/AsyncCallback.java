/*
 * Single-method callback through which an asynchronous operation hands back its AsyncResult.
 */
package app.async;

/**
 * Receives the outcome of an asynchronous SDK operation.
 */
public interface AsyncCallback {
    void onResult(AsyncResult result);
}
