/*
 * Single hook, fired once a request's time limit has passed.
 */
package com.welvaren.tempaccount.login.base;

/**
 * Called when the time given to a request has run out.
 */
public interface TimeoutCallback {

    void onTimeout();
}
