/*
 * One-method contract: a holder of a presenter can only cancel it, and each implementation decides
 * what cancel stops.
 */
package cn.m4399.operate.verify;

/**
 * A verification presenter: its pending requests can be cancelled.
 */
public interface VerifyPresenter {
    void cancel();
}
