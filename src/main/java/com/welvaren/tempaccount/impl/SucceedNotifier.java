package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.util.Logger;

/**
 * Posted result delivery; user may be null on the signature-null paths.
 */
class SucceedNotifier implements Runnable{
    final TempUser user;
    final TempUserManager2 manager;

    SucceedNotifier(TempUserManager2 manager, TempUser user)
    {
        super();
        this.manager = manager;
        this.user = user;
    }

    public void run()
    {
        // Reports only while keyStore is released. stop() runs before the callback, so a callback
        // that starts a new request does so after this one has stopped.
        if (!this.manager.keyStore.isReleased())
        {
            return;
        }

        Logger.debug("callBackSucceed : " + this.user);
        this.manager.keyStore.stop();
        if (this.manager.callback != null)
        {
            Logger.debug("event => callBack onSucceed");
            this.manager.callback.onSucceed(this.user);
        }
    }
}
