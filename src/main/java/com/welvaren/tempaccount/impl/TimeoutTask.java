/*
 * Runnable that calls the timeout callback when run, unless cancel() was called first or the
 * callback is null; cancelling only sets a flag that run() checks.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.login.base.TimeoutCallback;

class TimeoutTask implements Runnable {
    private TimeoutCallback callback;
    private boolean cancelled;

    public TimeoutTask(TempAccountImpl impl, TimeoutCallback callback) {
        super();
        this.callback = callback;
    }

    public void run() {
        if ((!this.cancelled) && this.callback != null) {
            this.callback.onTimeout();
        }
    }

    public void cancel() {
        this.cancelled = true;
    }
}
