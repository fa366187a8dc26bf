/*
 * Runnable that, only while manager.api.isReleased() is true, stops the api and then reports
 * onCancel to the manager's callback if one is set; otherwise it does nothing.
 */
package com.welvaren.tempaccount.impl;

import com.welvaren.tempaccount.util.Logger;

class CancelNotifier implements Runnable {
    TempUserLoaderImpl manager;

    public void run() {
        if (!this.manager.api.isReleased()) {
            return;
        }

        Logger.debug("event => cancel is call");
        this.manager.api.stop();
        if (this.manager.callback != null) {
            Logger.debug("event => callBack onCancel");
            this.manager.callback.onCancel();
        }
    }
}
