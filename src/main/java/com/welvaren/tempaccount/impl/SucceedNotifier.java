package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.util.Logger;

/**
 * Posted result delivery; user may be null on the signature-null paths.
 */
class SucceedNotifier implements Runnable{
    final TempUser user;
    final TempUserLoaderImpl manager;

    SucceedNotifier(TempUserLoaderImpl manager, TempUser user)
    {
        super();
        this.manager = manager;
        this.user = user;
    }

    public void run()
    {
        // Reports only while api is released. stop() runs before the callback, so a callback
        // that starts a new request does so after this one has stopped.
        if (!this.manager.api.isReleased())
        {
            return;
        }

        Logger.debug("callBackSucceed : " + this.user);
        this.manager.api.stop();
        if (this.manager.callback != null)
        {
            Logger.debug("event => callBack onSucceed");
            this.manager.callback.onSucceed(this.user);
        }
    }
}
