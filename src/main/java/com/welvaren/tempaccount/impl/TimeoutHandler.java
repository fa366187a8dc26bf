package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.login.base.TimeoutCallback;

class TimeoutHandler implements TimeoutCallback
{
    final TempUserManager2 manager;

    TimeoutHandler(TempUserManager2 manager)
    {
        super();
        this.manager = manager;
    }

    public void onTimeout()
    {
        // Reported directly rather than posted, on whatever thread runs the timeout.
        this.manager.notifyFailure(-2, "it is timeout");
    }
}
