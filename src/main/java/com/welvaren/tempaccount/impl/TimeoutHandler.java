/*
 * Turns a timeout into a manager.notifyFailure call with code -2 and a fixed message, holding no
 * state of its own.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.login.base.TimeoutCallback;

class TimeoutHandler implements TimeoutCallback
{
    final TempUserLoaderImpl manager;

    TimeoutHandler(TempUserLoaderImpl manager)
    {
        super();
        this.manager = manager;
    }

    public void onTimeout()
    {
        this.manager.notifyFailure(-2, "it is timeout");
    }
}
